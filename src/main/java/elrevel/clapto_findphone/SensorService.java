package elrevel.clapto_findphone;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.NoiseMeter;
import unnamed.PrefKeys;

/**
 * SensorService : This service runs in the background and detects any clapping or
 * noise. And performs certain actions when noise is detected.
 *
 */
public class SensorService extends Service {


    /**
     * Static fields outlive a single service instance. MainActivity and SettingActivity reach
     * vibrator directly.
     */
    static SharedPreferences prefs;
    static MediaPlayer alarmPlayer;
    public static Vibrator vibrator;
    boolean hasFlash;
    int counter = 1;
    NoiseMeter noiseMeter;
    PowerManager.WakeLock wakeLock;
    Handler handler = new Handler();
    /**
     * Vibrator pattern in ms, alternating off and on: wait 0, buzz 200, pause 100, buzz 300, pause
     * 400. With repeat index 0, this 1000 ms cycle loops until cancel().
     */
    public static long[] vibratePattern = {0, 200, 100, 300, 400};
    boolean flashOn = false;
    boolean vibrating = false;
    boolean alarmOn = false;
    Camera camera;
    Parameters cameraParams;
    /**
     * A reading must be strictly greater than this to fire the triggers; resetThreshold sets it to
     * 8.
     */
    int threshold;
    Runnable monitorTask = new MonitorTask();
    boolean started = false;
    /**
     * Parallel to ringtoneUris: entry i in each list is the same ringtone. Each loadRingtones call
     * appends, so entries repeat after the first call. An index from the first pass keeps its
     * meaning while the system list order is unchanged.
     */
    List<String> ringtoneNames = new ArrayList<String>();
    List<Uri> ringtoneUris = new ArrayList<Uri>();
    Runnable restartTask = new RestartTask();

    /**
     * onDestroy : It is executed when service is being shut down.
     *
     * It releases the camera.
     *
     * stop audio player related object
     *
     * stops monitoring
     *
     *  finally the superclass (service class) is executed to destroy the service
     *
     */
    @Override
    public void onDestroy() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }
        // Releases the wake lock and removes both pending tasks; without this the monitor task
        // would keep reposting itself.
        stopMonitoring();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {

        // Started-only service; binding returns no interface.
        return null;
    }

    /**
     * onStartCommand:This method is executed when the service is started by the
     * calling activity. This method initializes the variables.
     *
     * Checks whether the device that is running the app is capable of switching on
     * the flash
     *
     * noiseMeter is an instance of the class NoiseMeter and it is used for detecting
     * any sound by using the device microphone.
     *
     * WakeLock is locked for the monitoring , obtained from the power manager service.
     *
     * startMonitoring method is called for monitoring any sound
     *
     * resetThreshold sets the threshold value for noise detection
     *
     *  @param startFlags indicates whether the intent was redelivered,
     *                      and if so what was the most recent start id.
     *  @param startId The unique integer id for this specific request to start.
     */

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        hasFlash = getApplicationContext()
                .getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH);

        if (noiseMeter == null) {
            noiseMeter = new NoiseMeter();
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen dimmed-on while held, so
        // polling continues.
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "NoiseAlert");
        }
        openCamera();
        // The monitor task first runs 300 ms later on this same thread, so the threshold is set
        // before any reading is compared.
        resetThreshold();
        if (started == false) {
            started = true;
            startMonitoring();
        }

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * onCreate : called when the service is created
     */
    @Override
    public void onCreate() {

        super.onCreate();
    }


    /**
     * onRebind : called when clients bind to the service again; only defers to the superclass.
     */
    @Override
    public void onRebind(final Intent intent) {

        super.onRebind(intent);
    }


    /**
     * startMonitoring : This method is used to start the monitoring process for any sound.
     * starts the noise meter
     * acquires the wakelock
     * schedules the monitor task
     */
    private void startMonitoring() {

        noiseMeter.start();
        // Wake locks are reference counted by default. Acquiring only when not held lets the
        // single release in stopMonitoring free it.
        if (wakeLock.isHeld() == false) {
            wakeLock.acquire();
        }
        // First poll after 300 ms; MonitorTask then reposts itself at the same interval.
        handler.postDelayed(monitorTask, 300);
    }


    /**
     * stopMonitoring : This method is used to stop the monitoring process.
     * releases the wakelock
     * removes pending runnables from the handler
     * stops the noise meter
     */
    private void stopMonitoring() {

        // Releasing a lock that is not held throws, hence the check.
        if (wakeLock.isHeld() == true) {
            wakeLock.release();
        }

        // removeCallbacks drops every pending post of that runnable, not just one.
        handler.removeCallbacks(restartTask);
        handler.removeCallbacks(monitorTask);
        noiseMeter.stop();

        logStatus("stopped...", 0);

        started = false;
    }


    /**
     * resetThreshold : This method sets the default threshold value
     */
    private void resetThreshold() {

        threshold = 8;


    }

    /**
     * logStatus : status hook for the monitoring state; currently does nothing
     * @param msg the current monitoring status
     * @param amplitude the current noise amplitude
     */
    private void logStatus(String msg, double amplitude) {


    }


    /**
     * checks the set triggers. Method will be executed when the device detects a sound
     * and toggles each enabled action.
     */
    private void checkTriggers() {

        Log.println(Log.ASSERT, "isFlashOn", PrefKeys.FLASH_KEY);
        Log.println(Log.ASSERT, "PrefKeys.FLASH_DEFAULT", String.valueOf(PrefKeys.FLASH_DEFAULT));
        // Each enabled action toggles on each detected noise: one noise starts it, the next stops
        // it. A sound lasting over two polls 300 ms apart toggles twice.
        if (prefs.getBoolean(PrefKeys.FLASH_KEY, PrefKeys.FLASH_DEFAULT)) {
            Log.println(Log.ASSERT, "isFlashOntf", "" + flashOn);
            if (flashOn) {
                flashOff();
            } else {
                flashOn();
            }

        }
        Log.println(Log.ASSERT, "isVibrateOn", PrefKeys.VIBRATE_KEY);
        Log.println(Log.ASSERT, "PrefKeys.VIBRATE_DEFAULT", String.valueOf(PrefKeys.VIBRATE_DEFAULT));
        if (prefs.getBoolean(PrefKeys.VIBRATE_KEY, PrefKeys.VIBRATE_DEFAULT)) {

            Log.println(Log.ASSERT, "isVibrateOntf", "" + vibrating);
            if (vibrating) {
                stopVibration();

            } else {
                startVibration();

            }
        }
        if (prefs.getBoolean(PrefKeys.ALARM_KEY,
                PrefKeys.ALARM_DEFAULT)) {
            if (alarmOn) {
                stopAlarm();

            } else {
                startAlarm();
            }
        }


    }


    /**
     * stopVibration: stops the vibration if it is currently running, otherwise does nothing
     */
    private void stopVibration() {

        if (vibrating) {
            vibrating = false;
            vibrator.cancel();
        }


    }


    /**
     * startVibration : This method will be called when vibrate alert is set as a trigger and this trigger is satisfied.
     * First of all it makes sure vibration is not already started.
     * Then gets the system vibrator service
     * and vibrates with a preset pattern, repeating until cancelled
     */
    private void startVibration() {

        if (vibrating == false) {
            vibrating = true;

            // Kept in the static field so MainActivity and SettingActivity can cancel it.
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(vibratePattern, 0);


        }


    }


    /**
     * startAlarm : This method will be called when the alarm setting is enabled and a noise is detected
     *
     * Gets the saved volume level set by the user, and if not saved it loads the maximum volume level.
     * Sets the music system audio stream to  that set volume level
     * Fetches the saved ringtone, or the default ringtone, in order to play it.
     * Set looping to true (loop the ringtone)
     * starts the ringtone
     * sets alarmOn variable to true
     */
    private void startAlarm() {

        // Fills ringtoneUris so a stored index can be resolved below.
        loadRingtones();
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Uses the stored SeekBar value, or the stream maximum when none is stored. Flags 0 shows
        // no volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt(PrefKeys.VOLUME_KEY, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        try {
            int ringtoneIndex = prefs.getInt(
                    PrefKeys.RINGTONE_KEY, -1);
            Uri ringtoneUri = null;
            // -1 means no ringtone chosen, so the system default ringtone plays.
            if (ringtoneIndex == -1) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            } else {
                // An index beyond the list throws; the catch swallows it and alarmOn stays false,
                // so the next noise tries again.
                ringtoneUri = ringtoneUris.get(ringtoneIndex);
            }
            // MediaPlayer.create returns null when the URI cannot be played. setLooping then
            // throws, the catch takes it, and alarmOn stays false.
            if (alarmPlayer == null) {
                alarmPlayer = MediaPlayer.create(getApplicationContext(),
                        ringtoneUri);
                alarmPlayer.setLooping(true);
                alarmPlayer.start();
                alarmOn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * stopAlarm : This method will be called when the alarm action is enabled and the alarm is currently playing.
     *
     * It stops and releases the alarm player and sets it to null.
     *
     */
    private void stopAlarm() {

        // Reached only while alarmOn is true, which is set only after alarmPlayer was created.
        alarmPlayer.stop();
        alarmPlayer.release();
        alarmPlayer = null;
        alarmOn = false;

    }


    /**
     * flashOn : This method will be called when the flashlight action is enabled and the flash is off
     * Using this method, you can switch on the flashlight. It verifies whether the flash is already switched on or not
     */
    private void flashOn() {

        // Needs openCamera to have succeeded. Without a camera this does nothing and flashOn stays
        // false. Parameters are read fresh each time.
        if (!flashOn && camera != null && cameraParams != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            camera.startPreview();
            flashOn = true;
        }


    }


    /**
     * flashOff : This method will be called when the flashlight action is enabled and the flash is on
     * Using this method, you can switch off the flashlight. It verifies whether the flash is already switched on or not
     */
    private void flashOff() {

        if (flashOn && camera != null && cameraParams != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            camera.stopPreview();
            flashOn = false;
        }

    }


    /**
     * openCamera : This method is to open camera of our device
     */
    private void openCamera() {

        if (camera == null) {
            try {
                // Camera.open() throws RuntimeException when no camera can be opened, for example
                // when another app holds it. The camera stays held until onDestroy.
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (
                    RuntimeException e
                    )
            {
                Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
            }

        }


    }

    public void loadRingtones() {
        RingtoneManager ringtoneMgr = new RingtoneManager(this);

        ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor ringtoneCursor = ringtoneMgr.getCursor();

        String name = "";
        String uri = "";

        // URI_COLUMN_INDEX holds the collection URI; adding "/" and the row id gives that
        // ringtone's own content URI.
        while (ringtoneCursor.moveToNext()) {

            name = ringtoneCursor
                    .getString(RingtoneManager.TITLE_COLUMN_INDEX);
            uri = ringtoneCursor.getString(RingtoneManager.URI_COLUMN_INDEX)
                    + "/"
                    + ringtoneCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            ringtoneUris.add(Uri.parse(uri));
            ringtoneNames.add(name);

        }
    }

    /**
     * MonitorTask : This class is used to monitor any noise
     * it reschedules itself on the handler every 300 ms
     */
    class MonitorTask implements Runnable {


        /**
         * run : when it runs, it takes care of reporting any sound
         *
         * Calls noiseMeter.readLevel which is used for getting the current amplitude of the noise in the mic
         * checks the triggers if the amplitude of noise is more than threshold value
         */
        @Override
        public void run() {
            double amp = noiseMeter.readLevel();
            logStatus("Monitoring Voice...", amp);
            // Compared as a double against the int threshold: 8.5 triggers, 8.0 does not.
            if (amp > threshold) {
                checkTriggers();

            }
            // Reposted even after triggers fire, so polling continues every 300 ms until
            // stopMonitoring removes it.
            handler.postDelayed(monitorTask, 300);

        }

    }


    /**
     * RestartTask: restarts monitoring
     */
    class RestartTask implements Runnable {

        @Override
        public void run() {
            startMonitoring();

        }

    }

}
