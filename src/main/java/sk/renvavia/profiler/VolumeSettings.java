/*
 * Lets the user set, for one profile, the ring, alarm, notification and music volumes on four seek
 * bars, playing a sample sound while a bar is dragged and saving the values to default shared
 * preferences under keys ending in the profile id. onCreate reads the profile id and ring flag
 * from the intent, sizes each bar to its stream's maximum and loads the four sample ringtones.
 * onResume fills the bars from saved values or from the current stream volumes. The shared seek
 * listener records each value through setSeekValue and plays the matching sample at that volume on
 * the live stream. onResume forces normal ringer mode and onPause restores the mode saved there;
 * ok_pressed saves and closes, cancel_pressed closes without saving.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class VolumeSettings extends Activity {
	protected static final String TAG = "VolumeSettings";
	private static SharedPreferences mSharedPreferences = null;

	/**
	 * Profile whose keys are read and written; every preference key here ends in this id.
	 */
	private static int mProfileId;
	private static SeekBar mSeekRingtone = null;
	private static SeekBar mSeekAlarm = null;
	private static SeekBar mSeekNotification = null;
	private static SeekBar mSeekMusic = null;
	/**
	 * Ringer mode read in onResume and restored in onPause, because onResume and play both force
	 * normal mode.
	 */
	private static int mRingerMode = 0;
	/**
	 * Volumes being edited: loaded in onResume, updated from the bars by setSeekValue, and written
	 * to preferences only by ok_pressed.
	 */
	private static int mValRingtone = 0;
	private static int mValAlarm = 0;
	private static int mValNotification = 0;
	private static int mValMusic = 0;
	/**
	 * One sample per bar, started in play and stopped when the touch ends; each may be null if
	 * RingtoneManager returns none, hence the null checks before use.
	 */
	private static Ringtone mRing = null;
	private static Ringtone mMusic = null;
	private static Ringtone mAlarm = null;
	private static Ringtone mNotification = null;
	private static TextView mTextRingtone = null;
	private static TextView mTextAlarm = null;
	private static TextView mTextNotification = null;
	private static TextView mTextMusic = null;
	private static ImageView mIcon = null;
	private static AudioManager mAmanager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dims the screen behind this window to 0.3 of full dimming.
		getWindow().getAttributes().dimAmount = 0.3f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(R.layout.volume_settings);

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		mAmanager = (AudioManager) getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE);

		Intent mIntent = getIntent();
		// Both extras are required; the flag decides whether the ringtone bar can be moved.
		if (mIntent == null || !mIntent.hasExtra("PROFILE_ID")
				|| !mIntent.hasExtra("enable_ring")) {
			finish();
		}

		mProfileId = mIntent.getIntExtra("PROFILE_ID", 1);
		boolean enable_ring = mIntent.getBooleanExtra("enable_ring", true);

		mSeekRingtone = (SeekBar) findViewById(R.id.seek_ringtone);
		mSeekAlarm = (SeekBar) findViewById(R.id.seek_alarm);
		mSeekNotification = (SeekBar) findViewById(R.id.seek_notification);
		mSeekMusic = (SeekBar) findViewById(R.id.seek_music);

		// A disabled ringtone bar still shows its loaded value, and ok_pressed still saves that
		// value.
		mSeekRingtone.setEnabled(enable_ring);

		// Each bar's maximum is its stream's maximum index, so a bar's progress can be passed
		// straight to setStreamVolume.
		mSeekRingtone.setMax(mAmanager
				.getStreamMaxVolume(AudioManager.STREAM_RING));
		mSeekAlarm.setMax(mAmanager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		mSeekNotification.setMax(mAmanager
				.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		mSeekMusic.setMax(mAmanager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		mSeekRingtone.setOnSeekBarChangeListener(seekListener);
		mSeekAlarm.setOnSeekBarChangeListener(seekListener);
		mSeekNotification.setOnSeekBarChangeListener(seekListener);
		mSeekMusic.setOnSeekBarChangeListener(seekListener);

		mTextRingtone = (TextView) findViewById(R.id.vol_ringtone_value);
		mTextAlarm = (TextView) findViewById(R.id.vol_alarm_value);
		mTextNotification = (TextView) findViewById(R.id.vol_notification_value);
		mTextMusic = (TextView) findViewById(R.id.vol_music_value);

		// The ring type is stored per profile as a string under ring_type_<id>, defaulting to
		// NORMAL; for BEEP_ONCE the sample is the beep sound instead of the profile's ringtone.
		final Profile.RingType ringtone = Profile.RingType.getByValue(mSharedPreferences
				.getString("ring_type_" + mProfileId, Profile.RingType.NORMAL
						.toString()));

		if (ringtone == Profile.RingType.BEEP_ONCE) {
			mRing = RingtoneManager.getRingtone(getApplicationContext(),
					SetRingtone.getBeepOnceUri(getBaseContext()));
		} else {
			mRing = RingtoneManager.getRingtone(getApplicationContext(),
					SetRingtone.getRingtoneUri(getApplicationContext(),
							mProfileId));
		}
		mAlarm = RingtoneManager.getRingtone(getApplicationContext(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		mNotification = RingtoneManager
				.getRingtone(getApplicationContext(), RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// The music bar's sample is the default URI RingtoneManager gives for TYPE_ALL.
		mMusic = RingtoneManager.getRingtone(getApplicationContext(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL));

		mIcon = (ImageView) findViewById(R.id.incring_icon);

		// The icon comes from the profile's asset name; on any failure the ImageView is left as it
		// was.
		try {
			mIcon.setImageBitmap(Profile.getBitmapFromAsset(
					getApplicationContext(), Profile
							.getProfile(mProfileId).icon));
		} catch (Exception e) {
		}

	}

	@Override
	protected void onResume() {
		// Saved before switching to normal mode so onPause can put it back.
		mRingerMode = mAmanager.getRingerMode();
		mAmanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// A saved value for this profile wins; otherwise the stream's current volume is shown,
		// e.g. with no volume_alarm_3 key, profile 3 shows the present alarm volume.
		mValRingtone = mSharedPreferences.getInt("volume_ringtone_"
				+ mProfileId, mAmanager
				.getStreamVolume(AudioManager.STREAM_RING));
		mValAlarm = mSharedPreferences.getInt("volume_alarm_" + mProfileId,
				mAmanager.getStreamVolume(AudioManager.STREAM_ALARM));
		mValNotification = mSharedPreferences.getInt("volume_notification_"
				+ mProfileId, mAmanager
				.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		mValMusic = mSharedPreferences.getInt("volume_music_" + mProfileId,
				mAmanager.getStreamVolume(AudioManager.STREAM_MUSIC));

		mTextRingtone.setText(mValRingtone + "");
		// setProgress here is not from the user, so onProgressChanged ignores it and no sample
		// plays.
		mSeekRingtone.setProgress(mValRingtone);

		mTextAlarm.setText(mValAlarm + "");
		mSeekAlarm.setProgress(mValAlarm);

		mTextNotification.setText(mValNotification + "");
		mSeekNotification.setProgress(mValNotification);

		mTextMusic.setText(mValMusic + "");
		mSeekMusic.setProgress(mValMusic);

		super.onResume();

	}

	@Override
	protected void onPause() {
		// Undoes the normal mode forced by onResume and by every play call.
		mAmanager.setRingerMode(mRingerMode);
		super.onPause();
	}

	/**
	 * One listener serves all four bars and tells them apart by view id.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Stops only the sample that belongs to the released bar.
			switch (seekBar.getId()) {
			case R.id.seek_ringtone:
				if (mRing != null) {
					mRing.stop();
				}
				break;
			case R.id.seek_alarm:
				if (mAlarm != null) {
					mAlarm.stop();
				}
				break;
			case R.id.seek_notification:
				if (mNotification != null) {
					mNotification.stop();
				}
				break;
			case R.id.seek_music:
				if (mMusic != null) {
					mMusic.stop();
				}
				break;
			}

		}

		// Forces normal ringer mode each time, starts the bar's sample unless it is already
		// playing, then applies the current field value to the live stream so the sample is heard
		// at that level; flag 0 shows no system volume UI.
		private void play(int id) {
			mAmanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			switch (id) {
			case R.id.seek_ringtone:
				if (mRing != null && !mRing.isPlaying()) {
					mRing.play();
				}
				mAmanager.setStreamVolume(AudioManager.STREAM_RING, mValRingtone,
						0);
				break;
			case R.id.seek_alarm:
				if (mAlarm != null && !mAlarm.isPlaying()) {
					mAlarm.play();
				}
				mAmanager.setStreamVolume(AudioManager.STREAM_ALARM, mValAlarm,
						0);
				break;
			case R.id.seek_notification:
				if (mNotification != null && !mNotification.isPlaying()) {
					mNotification.play();
				}
				mAmanager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
						mValNotification, 0);
				break;
			case R.id.seek_music:
				if (mMusic != null && !mMusic.isPlaying()) {
					mMusic.play();
				}
				mAmanager.setStreamVolume(AudioManager.STREAM_MUSIC, mValMusic,
						0);
				break;
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Touching a bar plays its sample at the stored value before any movement.
			play(seekBar.getId());
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				int id = seekBar.getId();
				// The field is updated before play, so play applies the new value: dragging the
				// alarm bar to 5 sets mValAlarm to 5, shows "5", then sets STREAM_ALARM to 5.
				setSeekValue(id, progress);
				play(id);
			}

		}
	};

	/**
	 * Keeps the field and its label in step with the bar; ids other than the four bars are
	 * ignored.
	 */
	private void setSeekValue(int id, int val) {
		switch (id) {
		case R.id.seek_ringtone:
			mValRingtone = val;
			mTextRingtone.setText(val + "");
			break;
		case R.id.seek_alarm:
			mValAlarm = val;
			mTextAlarm.setText(val + "");
			break;
		case R.id.seek_notification:
			mValNotification = val;
			mTextNotification.setText(val + "");
			break;
		case R.id.seek_music:
			mValMusic = val;
			mTextMusic.setText(val + "");
			break;
		}

	}

	/**
	 * Writes all four volumes under this profile's keys, each with its own commit, then closes.
	 */
	public void ok_pressed(View v) {
		mSharedPreferences.edit()
				.putInt("volume_ringtone_" + mProfileId, mValRingtone).commit();
		mSharedPreferences.edit()
				.putInt("volume_alarm_" + mProfileId, mValAlarm).commit();
		mSharedPreferences
				.edit()
				.putInt("volume_notification_" + mProfileId, mValNotification)
				.commit();
		mSharedPreferences.edit()
				.putInt("volume_music_" + mProfileId, mValMusic).commit();

		finish();
	}

	/**
	 * Closes without writing; the next onResume reloads the values from preferences.
	 */
	public void cancel_pressed(View v) {
		finish();
	}

}
