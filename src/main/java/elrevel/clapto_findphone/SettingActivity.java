/*
 * Settings screen that edits the same preferences the sensor service reads each time it hears a
 * noise: whether the alarm, flash and vibrate actions run, the alarm volume and the chosen
 * ringtone. onCreate fills the ringtone lists, restores every control from the stored values and
 * only then attaches the listeners, which commit each change at once. Turning the alarm or vibrate
 * action off, or the flash action on, waits for an interstitial to close before the value is
 * written whenever one is loaded. A static player previews the chosen ringtone and is stopped by
 * the stop button, the back button, the back key and a new pick.
 */
package elrevel.clapto_findphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import unnamed.PrefKeys;

/** setting Activity deals with the alarm, flash and vibrate actions, the ringtone and the alarm volume
 *
 */

public class SettingActivity extends Activity {
	ImageView backButton;
	SharedPreferences prefs;
	SeekBar volumeSeekBar;
	CheckBox volumeCheck;
	CheckBox flashCheck;
	CheckBox vibrateCheck;
	ImageView stopButton;
	TextView ringtoneText;
	LinearLayout ringtoneLayout;
	/**
	 * Static, so it is shared by every instance of this screen; it stays null until the first
	 * release of the volume seek bar creates it.
	 */
	static MediaPlayer previewPlayer;
	/**
	 * Holds -1 for the system default ringtone; any other value is a position in ringtoneNames and
	 * ringtoneUris.
	 */
	public static int selectedRingtone = -1;
	/**
	 * Used as the seek bar position when no volume is stored yet; onProgressChanged overwrites it
	 * with the clamped value.
	 */
	public static int volumeLevel = 100;
	InterstitialAd adInterstitial;
	

	/**
	 * Kept in step with ringtoneNames: entry i of both lists is the same ringtone, in the cursor's
	 * order. The stored ringtone index points into them, and SensorService builds its own list the
	 * same way.
	 */
	private List<Uri> ringtoneUris = new ArrayList<Uri>();
	private List<String> ringtoneNames = new ArrayList<String>();

	/**
	 * onCreate method deals with loading the interstitial ads and checking which outputs are on or off
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		loadAd();
		// Same file name as MainActivity and SensorService use, so every change made here reaches
		// the service on its next trigger.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		ringtoneText = findViewById(R.id.textViewRingTone);
		volumeSeekBar = findViewById(R.id.seekbarVolume);
		volumeCheck = findViewById(R.id.CheckBoxVolume);
		vibrateCheck = findViewById(R.id.vibrate);
		flashCheck = findViewById(R.id.CheckBoxFlash);
		backButton = findViewById(R.id.ImageViewBack);
		stopButton = findViewById(R.id.iv_stop);
		ringtoneLayout = findViewById(R.id.sound_lear);
		// Must run before the stored index is used below, since the label is looked up in
		// ringtoneNames. An index past the current list end leaves the label unset.
		loadRingtones();
		selectedRingtone = prefs.getInt(PrefKeys.RINGTONE_KEY, -1);
		if (selectedRingtone != -1 && selectedRingtone < ringtoneNames.size()) {
			ringtoneText.setText(ringtoneNames.get(selectedRingtone));
		}
		stopButton.setOnClickListener(new StopPreviewListener());
		ringtoneText.setOnClickListener(new RingtoneClickListener());
		// Each checkbox is set before its listener is attached, so restoring the stored state
		// commits nothing and shows no ad.
		if (prefs.getBoolean(PrefKeys.ALARM_KEY,
				PrefKeys.ALARM_DEFAULT)) {
			volumeCheck.setChecked(true);

			volumeCheck.setButtonDrawable(R.drawable.settingon);

		} else {
			volumeCheck.setChecked(false);
			volumeCheck.setButtonDrawable(R.drawable.settingoff);
		}
		volumeCheck.setOnCheckedChangeListener(new AlarmToggleListener());
		if (prefs.getBoolean(PrefKeys.FLASH_KEY,
				PrefKeys.FLASH_DEFAULT)) {
			flashCheck.setChecked(true);
			flashCheck.setButtonDrawable(R.drawable.settingon);

		} else {
			flashCheck.setChecked(false);
			flashCheck.setButtonDrawable(R.drawable.settingoff);
		}
		if (prefs.getBoolean(PrefKeys.VIBRATE_KEY,
				PrefKeys.VIBRATE_DEFAULT)) {
			vibrateCheck.setChecked(true);
			vibrateCheck.setButtonDrawable(R.drawable.settingon);

		} else {
			vibrateCheck.setChecked(false);
			vibrateCheck.setButtonDrawable(R.drawable.settingoff);
		}
		flashCheck.setOnCheckedChangeListener(new FlashToggleListener());
		vibrateCheck.setOnCheckedChangeListener(new VibrateToggleListener());
		// Same ordering as the checkboxes: the progress is set before the seek listener exists, so
		// opening the screen writes no volume.
		volumeSeekBar.setProgress(prefs.getInt(PrefKeys.VOLUME_KEY, volumeLevel));
		volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener());
		backButton.setOnClickListener(new BackListener());
	}

	/**
	 * loading advertisement
	 */
	private void loadAd()
	{
		// A fresh ad object on every call; each onAdClosed calls this again, so the next toggle
		// has a new ad loading.
		adInterstitial = new InterstitialAd(this);
		adInterstitial.setAdUnitId(getString(R.string.inst_placement));
		String deviceID = "7CA1BDCA0F186452FDC579FFCAF118FC";
		AdRequest request = new AdRequest.Builder()
				.addTestDevice(deviceID)
				.build();
		adInterstitial.loadAd(request);

	}

	/**
	 * Stops the ringtone preview when leaving the screen
	 */
	@Override
	public void onBackPressed() {
		// The screen is finished first; the preview is stopped afterwards, because the static
		// player outlives the activity.
		super.onBackPressed();
		if (previewPlayer != null)
			previewPlayer.stop();
	}

	/**
	 * Loads the available ringtones
	 */
	public void loadRingtones() {
		RingtoneManager ringtoneMgr = new RingtoneManager(this);
		ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor ringtoneCursor = ringtoneMgr.getCursor();
		String name = "";
		String uri = "";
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
	 * toggles the alarm action; turning it off shows an interstitial first when one is loaded
	 */
	class AlarmToggleListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 final boolean isChecked) {
			// Turning the alarm on commits at once and shows the ringtone row; turning it off may
			// go through the ad below.
			if (isChecked) {
				volumeCheck.setButtonDrawable(R.drawable.settingon);
				prefs.edit().putBoolean(PrefKeys.ALARM_KEY,
						isChecked).commit();
				ringtoneLayout.setVisibility(View.VISIBLE);
			} else {
				// With an ad loaded, the false value, the off image and the hidden ringtone row
				// all wait for onAdClosed; without one they happen at once.
				if (adInterstitial.isLoaded()) {
					adInterstitial.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							super.onAdClosed();
							loadAd();
							volumeCheck
									.setButtonDrawable(R.drawable.settingoff);
							prefs.edit().putBoolean(PrefKeys.ALARM_KEY,
									isChecked).commit();
							ringtoneLayout.setVisibility(View.GONE);
						}
					});
					adInterstitial.show();
				} else {
					volumeCheck
							.setButtonDrawable(R.drawable.settingoff);
					prefs.edit().putBoolean(PrefKeys.ALARM_KEY,
							isChecked).commit();
					ringtoneLayout.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * toggles the flash action; turning it on shows an interstitial first when one is loaded
	 */
	class FlashToggleListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 final boolean isChecked) {
			// The on image changes at once, but with an ad loaded the true value is only committed
			// when the ad is closed.
			if (isChecked) {
				flashCheck.setButtonDrawable(R.drawable.settingon);
				if (adInterstitial.isLoaded()) {
					adInterstitial.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							super.onAdClosed();
							loadAd();
							prefs.edit().putBoolean(PrefKeys.FLASH_KEY,
									isChecked).commit();
						}
					});
					adInterstitial.show();

				} else {
					prefs.edit().putBoolean(PrefKeys.FLASH_KEY,
							isChecked).commit();
				}
			} else {
				flashCheck.setButtonDrawable(R.drawable.settingoff);
				prefs.edit().putBoolean(PrefKeys.FLASH_KEY, isChecked)
						.commit();
			}
		}

	}

	/**
	 * vibrate effect toggle based on the checked value
	 */
	class VibrateToggleListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 final boolean isChecked) {
			if (isChecked) {
				vibrateCheck.setButtonDrawable(R.drawable.settingon);
				prefs.edit().putBoolean(PrefKeys.VIBRATE_KEY,
						isChecked).commit();
			} else {
				 vibrateCheck
				 .setButtonDrawable(R.drawable.settingoff);
				 // With an ad loaded, cancelling the service's vibrator and committing false both
				 // wait for the ad to close; the off image is already set above.
				 if (adInterstitial.isLoaded()) {
				 adInterstitial.setAdListener(new AdListener() {
				 @Override
				 public void onAdClosed() {
				 super.onAdClosed();
				 loadAd();
				 if (SensorService.vibrator != null) {
				 SensorService.vibrator.cancel();
				 }
				 prefs.edit().putBoolean(PrefKeys.VIBRATE_KEY,
				 isChecked).commit();
				 }
				 });
				 adInterstitial.show();
				 } else {
				 // The service keeps its vibrator in a static field, so a pattern that is
				 // repeating stops here without going through the service.
				 if (SensorService.vibrator != null) {
				 SensorService.vibrator.cancel();
				 }
				 prefs.edit().putBoolean(PrefKeys.VIBRATE_KEY,
				 isChecked).commit();
				 }
			}
		}

	}

	/**
	 * shows the ringtone picker dialog and stores the chosen ringtone
	 */
	class RingtoneClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					SettingActivity.this);

			View dialogView = SettingActivity.this.getLayoutInflater()
					.inflate(R.layout.ringtonelistitem, null);
			dialogBuilder.setView(dialogView);
			final AlertDialog dialog = dialogBuilder.create();
			ListView ringtoneList = dialogView
					.findViewById(R.id.listViewRingTone);
			// The adapter wraps ringtoneNames, so a clicked position is also an index into
			// ringtoneUris, and it is the value stored below.
			ArrayAdapter<String> ringtoneListAdapter = new ArrayAdapter<String>(
					SettingActivity.this,
					android.R.layout.simple_list_item_1, ringtoneNames);
			ringtoneList.setAdapter(ringtoneListAdapter);
			dialog.show();
			ringtoneList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Stops any preview so the previous ringtone does not keep playing after a new
					// one is picked.
					if (previewPlayer != null) {
						previewPlayer.stop();
					}
					prefs.edit()
							.putInt(PrefKeys.RINGTONE_KEY,
									position).commit();
					ringtoneText.setText((String) (parent
							.getItemAtPosition(position)));
					SettingActivity.selectedRingtone = position;
					dialog.dismiss();
				}
			});

		}
	}

	/**
	 * sets the alarm playback volume and previews the ringtone at that volume
	 */
	class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

			// Applies the volume onProgressChanged already committed during the drag; only before
			// any stored value does it fall back to the stream's maximum.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt(PrefKeys.VOLUME_KEY,
					am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
			try {
				int ringtoneIndex = prefs.getInt(
						PrefKeys.RINGTONE_KEY, -1);
				Uri ringtoneUri = null;
				// -1 means nothing has been picked yet, so the system default ringtone is
				// previewed.
				if (ringtoneIndex == -1) {
					ringtoneUri = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				} else {
					ringtoneUri = ringtoneUris.get(ringtoneIndex);
				}
				// A new player on every release; the previous one is released first.
				// create returns null for an unplayable URI, hence the check.
				if (previewPlayer != null) {
					previewPlayer.release();
				}
				previewPlayer = MediaPlayer.create(getApplicationContext(),
						ringtoneUri);
				if (previewPlayer != null) {
					previewPlayer.setLooping(true);
					previewPlayer.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the preview while dragging; a new one starts when the finger is lifted.
			if (previewPlayer != null) {
				previewPlayer.stop();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			// Values below 2 are raised to 2: progress 0 or 1 stores 2, progress 40 stores 40. A
			// commit runs on every change during the drag.
			volumeLevel = progress;
			if (volumeLevel <= 2) {
				volumeLevel = 2;
			}
			prefs.edit().putInt(PrefKeys.VOLUME_KEY, volumeLevel)
					.commit();
		}

	}

	/**
	 * stops the ringtone preview
	 */
	class StopPreviewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only stops playback; the player is released when the next seek bar release creates a
			// new one.
			if (previewPlayer != null) {
				previewPlayer.stop();
			}
		}
	}

	/**
	 * Back button: stops the ringtone preview and closes the screen
	 */
	class BackListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (previewPlayer != null) {
				previewPlayer.stop();
			}
			// Ends the screen; every setting was already committed when it changed, so nothing is
			// saved here.
			finish();
		}
	}
}
