package elrevel.clapto_findphone;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import elrevel.clapto_findphone.exit.ExitActivity;

import unnamed.PrefKeys;

/**
 * class MainActivity : This class is the launcher for the application.
 * <p>
 * all activities start from the this page.
 */
public class MainActivity extends Activity {

    /**
     * Static and reassigned in every onCreate; the click listeners read it to store the service
     * flag.
     */
    private static SharedPreferences prefs;
    ImageView imageViewOff;
    ImageView imageViewOn;
    ImageView imageViewSetting;
    ImageView imageViewMoreOption;
    ImageView imageViewMore;
    InterstitialAd adInterstitial;
    /**
     * Read once from preferences in onCreate; the click listeners change the stored flag but not
     * this field.
     */
    boolean serviceOn = false;


    /**
     * on create: This method of activity is called first when an activity is
     * launched.
     * <p>
     * This page is launcher activity.
     * <p>
     * This activity has On/Off buttons listener to start and stop service.
     * <p>
     * It has Setting button to provide access to setting activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starts the first interstitial load early, so one may be ready by the first Settings or
        // Off click.
        loadAd();
        imageViewOff = findViewById(R.id.ImageViewOff);
        imageViewOn = findViewById(R.id.ImageViewOn);
        imageViewSetting = findViewById(R.id.imageViewSetting);
        imageViewMoreOption = findViewById(R.id.more_option);
        imageViewMore = findViewById(R.id.more);


        // The file is named after the package, the same file SensorService and SettingActivity
        // open, so all three share these keys.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        serviceOn = prefs.getBoolean(PrefKeys.SERVICE_KEY, PrefKeys.SERVICE_DEFAULT);

        // Only the button for the next action is shown: Off while the stored flag says the service
        // runs, On otherwise.
        if (serviceOn) {
            imageViewOn.setVisibility(View.INVISIBLE);
            imageViewOff.setVisibility(View.VISIBLE);
        } else {
            imageViewOn.setVisibility(View.VISIBLE);
            imageViewOff.setVisibility(View.INVISIBLE);

        }
        imageViewSetting.setOnClickListener(new OpenSettingsListener());
        imageViewOn.setOnClickListener(new StartMonitorListener());
        imageViewOff.setOnClickListener(new StopMonitorListener());
        imageViewMoreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/search?q=pub%3AOFFER%20APP&c=apps")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "You don't have Google Play installed",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        imageViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, imageViewMore);
                //Inflating the Popup using xml file
                popup.getMenuInflater()
                        .inflate(R.menu.main_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.share:
                                // Below API 23 permissions are granted at install, so sharing goes
                                // ahead at once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    //getting permission for VERSION above marshmallow
                                    if (MainActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                            || MainActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        MainActivity.this.requestPermissions(
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                3);
                                    } else {
                                        shareApp();
                                    }
                                } else {
                                    shareApp();
                                }
                                break;
                            case R.id.rate:
                                rateApp();
                                break;
                        }
                        return false;
                    }
                });

                popup.show();
            }
        });

    }

    /**
     * Shares once the storage permission asked for by Share (request 3) is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareApp();
        }
    }

    // loading interstitial ad
    private void loadAd() {

        // A new ad object on each call, because an interstitial is shown at most once; the close
        // listeners call this again so the next click can get a fresh ad.
        adInterstitial = new InterstitialAd(this);
        adInterstitial.setAdUnitId(getString(R.string.inst_placement));
        // Requests from this device are served test ads.
        String deviceID = "7CA1BDCA0F186452FDC579FFCAF118FC";
        AdRequest request = new AdRequest.Builder()
                .addTestDevice(deviceID)
                .build();
        adInterstitial.loadAd(request);
    }

    /* sharing app */
    public void shareApp() {
        // The package name is also the store listing id used in the shared link.
        String packageName = getPackageName();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(
                Intent.EXTRA_TEXT,
                "Check out Android App Clap To Find Phone click here to visit: https://play.google.com/store/apps/details?id="
                        + packageName);
        intent.setType("text/plain");
        startActivity(intent);
    }

    // Rating app
    public void rateApp() {
        try {
            // The market: scheme needs a store app to handle it; without one,
            // ActivityNotFoundException is caught and only a toast is shown.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * on back pressed:(override method) This method executes on the back pressed of the
     * android phone.
     * <p>
     * This method start the exit activity.
     */
    @Override
    public void onBackPressed() {
        // NEW_TASK with CLEAR_TASK finishes every activity in this task, this one included, before
        // ExitActivity starts. super is not called, so Back never simply closes this screen.
        // EXCLUDE_FROM_RECENTS keeps the new task out of the recents list.
        startActivity(new Intent(this, ExitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }


    /**
     * OpenSettingsListener: This the class which manages the functioning of click listener of Setting Menu.
     * <p>
     * Shows an interstitial first when one is loaded, then opens the settings.
     */
    class OpenSettingsListener implements View.OnClickListener {

        /**
         * OnClick: when the setting button of the main page is clicked this method executes.
         * <p>
         * this method opens the setting activity
         */

        @Override
        public void onClick(View view) {
            // With a loaded ad, Settings opens only when the ad is closed. Without one, it opens
            // straight away.
            if (adInterstitial.isLoaded()) {
                adInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        loadAd();
                        startActivity(new Intent(MainActivity.this,
                                SettingActivity.class));
                    }
                });
                adInterstitial.show();
            } else {
                startActivity(new Intent(MainActivity.this,
                        SettingActivity.class));
            }

        }
    }

    /**
     * StartMonitorListener: This class is the listener for the ON button.
     * <p>
     * when the ON button is clicked then the sensor service is started
     */
    class StartMonitorListener implements View.OnClickListener {

        /**
         * OnClick: when the ON button is clicked then the sensor service is started
         */
        @Override
        public void onClick(View view) {

            imageViewOn.setVisibility(View.INVISIBLE);
            imageViewOff.setVisibility(View.VISIBLE);
            // commit() writes synchronously, so the flag is stored before the service starts.
            prefs.edit().putBoolean(PrefKeys.SERVICE_KEY, true).commit();
            // start service
            startService(new Intent(MainActivity.this, SensorService.class));

        }
    }

    /**
     * StopMonitorListener: This class is the listener for the OFF button.
     * <p>
     * when the OFF button is clicked then the sensor service is stopped
     */
    class StopMonitorListener implements View.OnClickListener {

        /**
         * OnClick: when the OFF button is clicked then the sensor service is stopped
         */
        @Override
        public void onClick(View view) {
            // The buttons switch at once. With a loaded ad, the flag, the service stop and the
            // vibration cancel wait until the ad is closed.
            imageViewOn.setVisibility(View.VISIBLE);
            imageViewOff.setVisibility(View.INVISIBLE);
            if (adInterstitial.isLoaded()) {
                adInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        loadAd();
                        prefs.edit().putBoolean(PrefKeys.SERVICE_KEY, false).commit();
                        // stop service
                        stopService(new Intent(MainActivity.this, SensorService.class));
                        // vibrator is static and null until the service has vibrated once. The
                        // repeating pattern is cancelled here because SensorService.onDestroy does
                        // not cancel it.
                        if (SensorService.vibrator != null) {
                            SensorService.vibrator.cancel();
                        }
                    }
                });
                adInterstitial.show();
            } else {
                prefs.edit().putBoolean(PrefKeys.SERVICE_KEY, false).commit();
                // stop service
                stopService(new Intent(MainActivity.this, SensorService.class));
                if (SensorService.vibrator != null) {
                    SensorService.vibrator.cancel();
                }
            }
        }
    }
}
