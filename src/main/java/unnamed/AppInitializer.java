package unnamed;

import android.content.Context;
import android.content.Intent;

import elrevel.clapto_findphone.SensorService;

/**
 * AppInitializer: the start-up work of the application, run once from App.onCreate.
 */
public class AppInitializer {

    private static AppInitializer instance;
    private final Context context;

    private AppInitializer(Context context) {
        this.context = context;
    }

    /**
     * get: the one instance for the application (one per process), kept with its context.
     */
    public static synchronized AppInitializer get(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new AppInitializer(application);
        }
        return instance;
    }

    /**
     * start: starts SensorService again when the stored service flag says monitoring was on, so
     * monitoring resumes after the app's process is started again.
     */
    public void start() {
        if (context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(PrefKeys.SERVICE_KEY, PrefKeys.SERVICE_DEFAULT)) {
            context.startService(new Intent(context, SensorService.class));
        }
    }
}
