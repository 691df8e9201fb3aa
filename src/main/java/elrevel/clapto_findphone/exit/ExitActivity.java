package elrevel.clapto_findphone.exit;

import android.app.Activity;
import android.os.Bundle;

/**
 * ExitActivity: MainActivity's Back opens it in a cleared task. It closes at once and removes
 * the task, so the app exits; SensorService keeps running if it was on.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
