package unnamed;

/**
 * PrefKeys: the keys and defaults of the preferences that MainActivity, SettingActivity and
 * SensorService share, in the SharedPreferences file named after the package.
 */
public final class PrefKeys {

    /** Whether monitoring is on; off until the user presses On. */
    public static final String SERVICE_KEY = "service";
    public static final boolean SERVICE_DEFAULT = false;
    public static final String ALARM_KEY = "alarm";
    public static final boolean ALARM_DEFAULT = true;
    public static final String FLASH_KEY = "flash";
    public static final boolean FLASH_DEFAULT = false;
    public static final String VIBRATE_KEY = "vibrate";
    public static final boolean VIBRATE_DEFAULT = false;
    /** Position of the chosen ringtone in the ringtone list; absent until one is chosen. */
    public static final String RINGTONE_KEY = "ringtone";
    /** Alarm volume on the music stream; absent until the seek bar is moved. */
    public static final String VOLUME_KEY = "volume";

    private PrefKeys() {
    }
}
