/*
 * Drives SensorService under Robolectric with a scripted microphone: each read returns room noise
 * at 1500 with one chosen peak sample, and 300 ms of main-looper time lets one poll happen. The
 * tests check four things. A peak above threshold level 8 turns the enabled alarm, torch and
 * vibration on, and a second such peak turns them off. A second start command adds no second poll,
 * microphone or wake lock. Destroying the service frees the camera, player, wake lock and
 * microphone and ends polling. The controller field lets the After method destroy a service that a
 * test left running.
 */
package elrevel.clapto_findphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import unnamed.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SensorService> controller;
    /** The loudest sample of the next read; every read after it hears room noise. */
    private short nextPeak;
    /**
     * Counts microphone reads. Each read fills the whole requested size, so NoiseMeter's loop
     * reaches a full buffer after one read, and this equals the number of polls.
     */
    private int reads;
    /**
     * The AudioRecord the latest source was made for, kept so a test can check it was released.
     */
    private AudioRecord microphone;

    @Before
    public void feedTheMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    reads++;
                    // Fills the whole requested span with 1500 (1500 / 2700 ≈ 0.56, far below 8),
                    // puts the peak in the middle and then resets it, so only one read hears it.
                    // Returning size fills NoiseMeter's buffer and ends its read loop.
                    Arrays.fill(buffer, offset, offset + size, (short) 1500);
                    buffer[offset + size / 2] = nextPeak;
                    nextPeak = 0;
                    return size;
                }
            };
        });
    }

    @After
    public void stopTheService() {
        // A test that already destroyed its service sets controller to null, so the service is not
        // destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private SensorService start() {
        // Creates the service, then delivers a start command with flags 0 and start id 1.
        controller = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** A sound whose loudest sample is peak, heard at the next poll. */
    private void hear(int peak) {
        nextPeak = (short) peak;
        // 300 ms of main-looper time matches one poll, the spacing NoiseMeter's buffer is sized
        // for.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private void playable(Uri uri) {
        // Registers a 5000 ms clip for uri, so the shadow media player can load and play that
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private static int musicVolume(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void aClapTogglesTheEnabledActionsOnAndTheNextClapOff() {
        // With the fake media store, stored ringtone position 1 resolves to Chimes, id 9, which is
        // the URI registered below.
        Robolectric.setupContentProvider(SettingActivityTest.FakeMediaStore.class, "media");
        Uri chimes = Uri.parse("content://media/internal/audio/media/9");
        playable(chimes);
        prefs().edit().putBoolean(PrefKeys.ALARM_KEY, true).putBoolean(PrefKeys.FLASH_KEY, true)
                .putBoolean(PrefKeys.VIBRATE_KEY, true).putInt(PrefKeys.VOLUME_KEY, 6)
                .putInt(PrefKeys.RINGTONE_KEY, 1).commit();
        SensorService service = start();
        // The wake lock is held as soon as the service starts, before any sound is heard.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // 30000 / 2700 ≈ 11.1, above threshold 8, so the first clap turns every stored action on.
        hear(30000);
        assertTrue(shadowOf(SensorService.vibrator).isVibrating());
        assertArrayEquals(SensorService.vibratePattern, shadowOf(SensorService.vibrator).getPattern());
        // Repeat index 0 makes the pattern loop until it is cancelled.
        assertEquals(0, shadowOf(SensorService.vibrator).getRepeat());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, service.camera.getParameters().getFlashMode());
        assertEquals(6, musicVolume(service));
        MediaPlayer alarm = SensorService.alarmPlayer;
        assertEquals(chimes, shadowOf(alarm).getSourceUri());
        assertEquals(State.STARTED, shadowOf(alarm).getState());
        assertTrue(alarm.isLooping());

        // A second clap of the same strength turns everything off and releases the player, leaving
        // the static field null.
        hear(30000);
        assertFalse(shadowOf(SensorService.vibrator).isVibrating());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, service.camera.getParameters().getFlashMode());
        assertEquals(State.END, shadowOf(alarm).getState());
        assertNull(SensorService.alarmPlayer);
    }

    @Test
    public void roomNoiseFiresNothingAndAClapFiresOnlyTheEnabledActions() {
        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        playable(defaultRingtone);
        SensorService service = start();
        // 21600 / 2700 = 8.0 exactly, which is not above 8, so nothing starts.
        hear(21600); // level 8: not above the threshold
        assertNull(SensorService.alarmPlayer);

        // Nothing stored: only the alarm is on, at the stream's maximum, with the default ringtone.
        hear(30000);
        assertEquals(defaultRingtone, shadowOf(SensorService.alarmPlayer).getSourceUri());
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), musicVolume(service));
        // With vibration off, the vibrator may never have been fetched, so null passes too.
        assertTrue(SensorService.vibrator == null || !shadowOf(SensorService.vibrator).isVibrating());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, service.camera.getParameters().getFlashMode());
    }

    @Test
    public void aSecondStartKeepsOnePollOneMicrophoneAndOneWakeLock() {
        start();
        hear(0);
        assertEquals(1, reads); // one poll reads the microphone once
        AudioRecord firstMicrophone = microphone;
        PowerManager.WakeLock firstWakeLock = ShadowPowerManager.getLatestWakeLock();
        // A second start command while the service is running. The read count after the next poll
        // shows that polling did not double.
        controller.startCommand(0, 2);
        hear(0);
        assertEquals(2, reads);
        controller.destroy();
        controller = null;
        // The first recorder and first wake lock are the ones released on destroy, so the second
        // start did not replace them and leave them held.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, firstMicrophone.getState());
        assertFalse(firstWakeLock.isHeld());
    }

    @Test
    public void stoppingTheServiceFreesCameraAlarmWakeLockAndMicrophone() {
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        SensorService service = start();
        Camera camera = service.camera;
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        hear(30000);
        MediaPlayer alarm = SensorService.alarmPlayer;

        controller.destroy();
        controller = null;
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(State.END, shadowOf(alarm).getState());
        assertNull(SensorService.alarmPlayer);
        assertFalse(wakeLock.isHeld());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        int readsBefore = reads;
        // A full second of looper time after destroy brings no further reads: polling ended with
        // the service.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(readsBefore, reads);
    }
}
