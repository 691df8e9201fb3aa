/*
 * Checks MainActivity and App start-up under Robolectric against the SharedPreferences file named
 * after the package. The stored service flag decides which of the On and Off buttons shows and
 * whether App.onCreate starts SensorService again. On and Off write the flag and start or stop the
 * service. The other controls open settings, the store search, the share and rate items of the
 * more menu, and the exit path through ExitActivity. Service and activity starts are read back
 * from Robolectric's records of started intents; the targets are not run.
 */
package elrevel.clapto_findphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import elrevel.clapto_findphone.exit.ExitActivity;
import unnamed.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * setup takes the activity to resumed, so the stored flag has already been read and the
     * buttons set.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PopupMenu openMore(MainActivity activity) {
        activity.findViewById(R.id.more).performClick();
        // This is the menu the click just showed. Asserting that it is showing makes a test fail
        // here if the more button did nothing.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        return popup;
    }

    private void choose(PopupMenu popup, int itemId) {
        // Calls the popup's item listener directly with the real menu item, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void appStartResumesMonitoringOnlyWhenTheFlagIsOn() {
        // Robolectric has already run App.onCreate with nothing stored.
        assertNull(shadowOf(app).getNextStartedService());
        prefs().edit().putBoolean(PrefKeys.SERVICE_KEY, true).commit();
        // Runs App.onCreate again by hand after storing the flag, as a new start of the process
        // would.
        app.onCreate();
        assertEquals(SensorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTheButtonForTheStoredFlag() {
        // With the flag off, On is visible and Off is invisible; with it stored as on, the two
        // swap.
        MainActivity off = launch();
        assertEquals(View.VISIBLE, off.findViewById(R.id.ImageViewOn).getVisibility());
        assertEquals(View.INVISIBLE, off.findViewById(R.id.ImageViewOff).getVisibility());
        prefs().edit().putBoolean(PrefKeys.SERVICE_KEY, true).commit();
        MainActivity on = launch();
        assertEquals(View.INVISIBLE, on.findViewById(R.id.ImageViewOn).getVisibility());
        assertEquals(View.VISIBLE, on.findViewById(R.id.ImageViewOff).getVisibility());
    }

    @Test
    public void onStoresTheFlagStartsTheServiceAndSwapsTheButtons() {
        MainActivity activity = launch();
        activity.findViewById(R.id.ImageViewOn).performClick();
        assertTrue(prefs().getBoolean(PrefKeys.SERVICE_KEY, false));
        assertEquals(SensorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageViewOn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageViewOff).getVisibility());
    }

    @Test
    public void offStoresTheFlagStopsTheServiceCancelsVibrationAndSwapsTheButtons() {
        prefs().edit().putBoolean(PrefKeys.SERVICE_KEY, true).commit();
        MainActivity activity = launch();
        // Sets the shared static vibrator and starts a vibration that repeats from index 0, so Off
        // can be seen to cancel it.
        SensorService.vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        SensorService.vibrator.vibrate(SensorService.vibratePattern, 0);
        activity.findViewById(R.id.ImageViewOff).performClick();
        assertFalse(prefs().getBoolean(PrefKeys.SERVICE_KEY, true));
        assertEquals(SensorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(SensorService.vibrator).isVibrating());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageViewOn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageViewOff).getVisibility());
    }

    @Test
    public void settingsOpensTheSettingScreen() {
        MainActivity activity = launch();
        activity.findViewById(R.id.imageViewSetting).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsOpensTheStoreSearch() {
        MainActivity activity = launch();
        activity.findViewById(R.id.more_option).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://play.google.com/store/search"));
    }

    @Test
    public void shareAsksForStoragePermissionThenSharesTheLink() {
        MainActivity activity = launch();
        PopupMenu popup = openMore(activity);
        assertEquals("Share", popup.getMenu().findItem(R.id.share).getTitle());
        assertEquals("Rate", popup.getMenu().findItem(R.id.rate).getTitle());
        choose(popup, R.id.share);
        // Share first asks for READ_EXTERNAL_STORAGE with request code 3.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // the permission dialog is the only activity started: nothing is shared
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Grants the permission and delivers the result by hand with code 3, as the system would
        // after the dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant itself shares. The second Share below, with the permission now held, shares at
        // once without asking again.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        choose(openMore(activity), R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=elrevel.clapto_findphone"));
    }

    @Test
    public void rateOpensTheStoreListingOrSaysThereIsNoStore() {
        MainActivity activity = launch();
        choose(openMore(activity), R.id.rate);
        assertEquals("market://details?id=elrevel.clapto_findphone",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Makes Robolectric resolve started intents against installed activities, so the market
        // link finds no store and the toast is shown instead.
        shadowOf(app).checkActivities(true);
        choose(openMore(activity), R.id.rate);
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backExitsThroughExitActivity() {
        MainActivity activity = launch();
        activity.onBackPressed();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Masks down to the three flags, so any other flags on the intent do not fail the check.
        assertEquals(flags, intent.getFlags() & flags);
        // ExitActivity is already finishing right after create.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, intent).create().get().isFinishing());
    }
}
