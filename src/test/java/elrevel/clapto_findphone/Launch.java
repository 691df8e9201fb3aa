/*
 * Starts whichever activity this package declares as its launcher entry, under Robolectric, then
 * prints the activity's class, the application class, the activity title and the tree of visible
 * views that have ids. The launcher intent is resolved through the package manager instead of
 * naming an activity, so the run always opens the activity the manifest marks as the entry.
 */
package elrevel.clapto_findphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launch: the README's start command. Starts the app the way a launcher does, with Robolectric as
 * the Android host, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if no launcher activity exists in the package, the list is
        // empty and this throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through creation up to a resumed, visible state, so its layout
        // is inflated before it is printed.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + " ("
                + RuntimeEnvironment.getApplication().getClass().getSimpleName() + " created), "
                + "showing \"" + activity.getTitle() + "\":");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /** Prints each visible view that has an id, indented by depth. */
    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, since its children
        // cannot show either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The content root itself is not printed, only the views inside it.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
