/*
 * Opens SettingActivity under Robolectric against the app's SharedPreferences and checks how each
 * control reads and writes its key. The controls are the alarm, flash and vibrate check boxes, the
 * volume seek bar, the ringtone picker dialog and the preview player with its stop, back-icon and
 * Back-key exits. FakeMediaStore is registered under the media authority in the tests that need
 * ringtones, and SensorServiceTest uses it too. Ringtones are stored as positions in that list, so
 * position 0 is Bells and position 1 is Chimes. A sound must be registered with playable before
 * the preview can play it.
 */
package elrevel.clapto_findphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import unnamed.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Stands in for the device's media store: two internal ringtones, Bells (id 7) and Chimes (id 9). */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only URIs containing internal get rows; any other query, such as for external audio,
            // gets an empty cursor with the requested columns.
            if (uri.toString().contains("internal")) {
                addRow(cursor, projection, 7, "Bells");
                addRow(cursor, projection, 9, "Chimes");
            }
            return cursor;
        }

        private static void addRow(MatrixCursor cursor, String[] projection, long id, String title) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                // The _id column gets the id and every other requested column gets the title, so
                // the rows fit whatever projection the caller asks for.
                row.add(column.equals("_id") ? (Object) id : title);
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Registers a playable sound at uri, as the device's media framework would have one. */
    private void playable(Uri uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Lets go of the volume seek bar, which starts the ringtone preview. */
    private static void preview(SettingActivity activity) {
        SeekBar volume = activity.findViewById(R.id.seekbarVolume);
        // Calls the listener directly, as releasing the thumb would.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
    }

    private static int drawableOf(CheckBox box) {
        // Gives the resource id the check box's button drawable was created from, which shows
        // whether the on or off image is set.
        return shadowOf(box.getButtonDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingShowsTheStoredSettingsAndWritesNothingBack() {
        SettingActivity defaults = open();
        // Opening with nothing stored leaves preferences empty: the defaults are shown but not
        // saved.
        assertTrue(prefs().getAll().isEmpty());
        CheckBox alarm = defaults.findViewById(R.id.CheckBoxVolume);
        CheckBox flash = defaults.findViewById(R.id.CheckBoxFlash);
        // ALARM_DEFAULT true and FLASH_DEFAULT false decide what is checked when nothing is
        // stored.
        assertTrue(alarm.isChecked());
        assertEquals(R.drawable.settingon, drawableOf(alarm));
        assertFalse(flash.isChecked());
        assertEquals(R.drawable.settingoff, drawableOf(flash));

        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Five keys are stored: alarm off, flash and vibrate on, volume 7, and ringtone position
        // 1.
        prefs().edit().putBoolean(PrefKeys.ALARM_KEY, false).putBoolean(PrefKeys.FLASH_KEY, true)
                .putBoolean(PrefKeys.VIBRATE_KEY, true).putInt(PrefKeys.VOLUME_KEY, 7)
                .putInt(PrefKeys.RINGTONE_KEY, 1).commit();
        SettingActivity stored = open();
        assertFalse(((CheckBox) stored.findViewById(R.id.CheckBoxVolume)).isChecked());
        assertEquals(R.drawable.settingoff, drawableOf(stored.findViewById(R.id.CheckBoxVolume)));
        assertTrue(((CheckBox) stored.findViewById(R.id.CheckBoxFlash)).isChecked());
        assertTrue(((CheckBox) stored.findViewById(R.id.vibrate)).isChecked());
        assertEquals(R.drawable.settingon, drawableOf(stored.findViewById(R.id.vibrate)));
        assertEquals(7, ((SeekBar) stored.findViewById(R.id.seekbarVolume)).getProgress());
        // Position 1 in the fake store's internal list is Chimes.
        assertEquals("Chimes", ((TextView) stored.findViewById(R.id.textViewRingTone)).getText().toString());
        assertEquals(View.VISIBLE, stored.findViewById(R.id.sound_lear).getVisibility());
        // Still exactly the five keys written above, so opening added none.
        assertEquals(5, prefs().getAll().size());
    }

    @Test
    public void alarmCheckBoxStoresTheStateAndShowsOrHidesTheRingtoneRow() {
        SettingActivity activity = open();
        CheckBox alarm = activity.findViewById(R.id.CheckBoxVolume);
        // Alarm starts checked by default. The first click turns it off and hides the ringtone
        // row; the second turns both back on.
        alarm.performClick();
        assertFalse(prefs().getBoolean(PrefKeys.ALARM_KEY, true));
        assertEquals(R.drawable.settingoff, drawableOf(alarm));
        assertEquals(View.GONE, activity.findViewById(R.id.sound_lear).getVisibility());
        alarm.performClick();
        assertTrue(prefs().getBoolean(PrefKeys.ALARM_KEY, false));
        assertEquals(R.drawable.settingon, drawableOf(alarm));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sound_lear).getVisibility());
    }

    @Test
    public void flashCheckBoxStoresTheState() {
        CheckBox flash = open().findViewById(R.id.CheckBoxFlash);
        // Flash starts unchecked, so the first click stores true.
        flash.performClick();
        assertTrue(prefs().getBoolean(PrefKeys.FLASH_KEY, false));
        assertEquals(R.drawable.settingon, drawableOf(flash));
        flash.performClick();
        assertFalse(prefs().getBoolean(PrefKeys.FLASH_KEY, true));
        assertEquals(R.drawable.settingoff, drawableOf(flash));
    }

    @Test
    public void vibrateCheckBoxStoresTheStateAndOffCancelsTheVibration() {
        CheckBox vibrate = open().findViewById(R.id.vibrate);
        vibrate.performClick();
        assertTrue(prefs().getBoolean(PrefKeys.VIBRATE_KEY, false));
        // Sets the shared static vibrator and starts a repeating vibration, so unchecking can be
        // seen to cancel it.
        SensorService.vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        SensorService.vibrator.vibrate(SensorService.vibratePattern, 0);
        vibrate.performClick();
        assertFalse(prefs().getBoolean(PrefKeys.VIBRATE_KEY, true));
        assertFalse(shadowOf(SensorService.vibrator).isVibrating());
    }

    @Test
    public void ringtoneDialogListsTheRingtonesAndStoresThePickedOne() {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        SettingActivity activity = open();
        TextView ringtone = activity.findViewById(R.id.textViewRingTone);
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // Starts the preview first, so picking a ringtone can be seen to stop it.
        preview(activity);
        assertEquals(State.STARTED, shadowOf(SettingActivity.previewPlayer).getState());

        ringtone.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.listViewRingTone);
        // Two rows come from the fake store, in its order.
        assertEquals(2, list.getCount());
        assertEquals("Bells", list.getItemAtPosition(0));
        // Picking position 1 stores the position rather than a URI, shows Chimes, stops the
        // preview and closes the dialog.
        shadowOf(list).performItemClick(1);
        assertEquals(1, prefs().getInt(PrefKeys.RINGTONE_KEY, -1));
        assertEquals("Chimes", ringtone.getText().toString());
        assertEquals(State.STOPPED, shadowOf(SettingActivity.previewPlayer).getState());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ringtoneDialogIsEmptyWithNoRingtonesOnTheDevice() {
        prefs().edit().putInt(PrefKeys.RINGTONE_KEY, 1).commit(); // chosen before they were removed
        // No media provider is registered in this test, so the stored position 1 matches no
        // ringtone and the label is empty.
        TextView ringtone = open().findViewById(R.id.textViewRingTone);
        assertEquals("", ringtone.getText().toString());
        ringtone.performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listViewRingTone);
        assertEquals(0, list.getCount());
    }

    @Test
    public void volumeStoresThePositionAndPreviewsTheRingtoneOnRelease() {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        prefs().edit().putInt(PrefKeys.RINGTONE_KEY, 0).commit();
        Uri bells = Uri.parse("content://media/internal/audio/media/7");
        playable(bells);
        SeekBar volume = open().findViewById(R.id.seekbarVolume);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(volume).getOnSeekBarChangeListener();
        // Calls the listener's start-tracking callback directly, since setProgress alone does not
        // call it.
        listener.onStartTrackingTouch(volume);
        volume.setProgress(1);
        // Position 1 is stored as 2, while position 5 below is stored as 5.
        assertEquals(2, prefs().getInt(PrefKeys.VOLUME_KEY, -1));
        volume.setProgress(5);
        assertEquals(5, prefs().getInt(PrefKeys.VOLUME_KEY, -1));
        // Releasing the bar sets the music stream to the stored 5 and plays the chosen ringtone,
        // Bells at position 0, on a loop.
        listener.onStopTrackingTouch(volume);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(bells, shadowOf(SettingActivity.previewPlayer).getSourceUri());
        assertEquals(State.STARTED, shadowOf(SettingActivity.previewPlayer).getState());
        assertTrue(SettingActivity.previewPlayer.isLooping());
    }

    @Test
    public void stopBackAndTheBackKeyStopThePreview() {
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        SettingActivity activity = open();
        preview(activity);
        // The stop icon stops the preview but leaves the screen open.
        activity.findViewById(R.id.iv_stop).performClick();
        assertEquals(State.STOPPED, shadowOf(SettingActivity.previewPlayer).getState());
        assertFalse(activity.isFinishing());

        preview(activity);
        // The back icon stops the preview and finishes the screen.
        activity.findViewById(R.id.ImageViewBack).performClick();
        assertEquals(State.STOPPED, shadowOf(SettingActivity.previewPlayer).getState());
        assertTrue(activity.isFinishing());

        // A new activity is opened, since the first one is already finishing.
        SettingActivity other = open();
        preview(other);
        // A full Back key press, down then up, sent through dispatchKeyEvent, has the same effect
        // as the back icon.
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(State.STOPPED, shadowOf(SettingActivity.previewPlayer).getState());
        assertTrue(other.isFinishing());
    }
}
