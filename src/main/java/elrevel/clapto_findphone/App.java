package elrevel.clapto_findphone;

import android.app.Application;

import unnamed.AppInitializer;

/**
 * App: This class is Application's entry point.
 *
 * The onCreate() method of this class runs once when the application process starts.
 */

public class App extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs after super.onCreate() so the Application is fully set up first.
    AppInitializer.get(this).start();

  }
}
