/*
 * A dimmed dialog-style screen lets the user switch to a profile for a while and choose when to
 * return. The choices are a preset delay of 15, 30, 60 or 120 minutes, a custom delay, or a clock
 * time. The chosen profile comes from the "id" extra. The return profile is the current one, or
 * the profile a pending timer already returns to when the chosen profile is already active. Every
 * choice writes into the static Calendar mTime and its label. ok_pressed passes mTime and the
 * return id to ProfileTimer.setTimer and returns the chosen id as the activity result.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

public class ProfileTimerActivity extends Activity {
	private static final String TAG = "ProfileTimerActivity";

	private static final int DIALOG_CUSTOM_DELAY = 0;
	private static final int DIALOG_CUSTOM_TIME = 1;
	/**
	 * The state and views are static, so they are shared by all instances and are overwritten on
	 * each onCreate.
	 */
	private static int mProfileId;
	private static int mBackId;
	private static Calendar mTime;
	/**
	 * Holds the id of the radio button that is checked, or 0 for none. radioOnClick uses it to
	 * uncheck the previous button.
	 */
	private static int mSelectedRadio = 0;
	// Views
	private static ImageView mIcon;
	private static TextView mProfileName;
	private static TextView mBackTime;
	private static ImageView mBackIcon;
	private static TextView mBackName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().getAttributes().dimAmount = 0.3f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setContentView(R.layout.timer);
		mIcon = (ImageView) findViewById(R.id.timer_icon);
		mProfileName = (TextView) findViewById(R.id.timer_profile_name);
		mBackTime = (TextView) findViewById(R.id.timer_back_time);
		mBackIcon = (ImageView) findViewById(R.id.timer_icon_back);
		mBackName = (TextView) findViewById(R.id.change_back_name);

		Intent intent = getIntent();
		if (intent.hasExtra("id")) {
			mProfileId = intent.getIntExtra("id", 0);
			Profile.Base p = Profile.getProfile(mProfileId);
			mProfileName.setText(p.name);
			try {
				mIcon.setImageBitmap(Profile.getBitmapFromAsset(
						getApplicationContext(), p.icon));
			} catch (Exception e) {
				// ignore if error occurred
			}
		}
		// The default is one hour from now, matching the radio button checked next.
		setChangeBackTime(60);
		mSelectedRadio = R.id.rb_1hod;
		((RadioButton) findViewById(R.id.rb_1hod)).setChecked(true);
		mBackId = Profile.mCurrentProfile;
		// When the chosen profile is already active and a timer is pending, the screen keeps
		// returning to that timer's profile instead of returning to the chosen profile itself.
		if (Profile.mTimedId != 0 && Profile.mCurrentProfile == mProfileId)
			mBackId = Profile.mTimedId;
		Profile.Base p = Profile.getProfile(mBackId);
		mBackName.setText(p.name);
		try {
			mBackIcon.setImageBitmap(Profile.getBitmapFromAsset(
					getApplicationContext(), p.icon));
		} catch (Exception e) {
			// ignore if error occurred
		}
	}
	public void radioOnClick(View v) {
		RadioButton rb;
		Log.d(TAG, "RadioOnClick:" + v);
		// The previous button is unchecked by hand, so only one stays checked.
		if (mSelectedRadio != 0 && mSelectedRadio != v.getId()) {
			rb = (RadioButton) findViewById(mSelectedRadio);
			rb.setChecked(false);
		}
		mSelectedRadio = v.getId();
		switch (v.getId()) {
		case R.id.rb_15min:
			setChangeBackTime(15);
			break;
		case R.id.rb_30min:
			setChangeBackTime(30);
			break;
		case R.id.rb_1hod:
			setChangeBackTime(60);
			break;
		case R.id.rb_2hod:
			setChangeBackTime(120);
			break;
		case R.id.rb_custom:
			showDialog(DIALOG_CUSTOM_DELAY);
			((RadioButton) v).setChecked(true);
			break;
		case R.id.rb_at_time:
			showDialog(DIALOG_CUSTOM_TIME);
			((RadioButton) v).setChecked(true);
			break;
		default:
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d(TAG, "onCreateDialog");
		Calendar c = Calendar.getInstance();
		TimePickerDialog dlg = null;
		if (id == DIALOG_CUSTOM_DELAY) {
			// Both times are truncated to whole minutes before subtracting. For example, with
			// mTime at 14:30 and now at 13:05, diff is 85, giving hour 1 and min 25. A past mTime
			// is clamped to 0.
			long diff = (mTime.getTimeInMillis() / 1000 / 60)
					- (c.getTimeInMillis() / 1000 / 60);
			Log.d(TAG, "Diff:" + diff + ", mTime:"
					+ ((mTime.getTimeInMillis() / 1000 / 60))
					+ ", c: " + (c.getTimeInMillis() / 1000 / 60));
			if (diff < 0)
				diff = 0;
			int hour = ((int) diff) / 60;
			int min = ((int) diff) - hour * 60;
			// The picker is always in 24-hour mode here because it edits a duration, not a time of
			// day.
			dlg = new TimePickerDialog(this, mDialogDelayListener, hour, min,
					true);
			dlg.setCancelable(true);
			// Dismissing removes both dialogs, so the next showDialog rebuilds them through
			// onCreateDialog with current values instead of reusing cached ones.
			dlg.setOnDismissListener(mDialogCancel);
		} else if (id == DIALOG_CUSTOM_TIME) {
			int hour = mTime.get(Calendar.HOUR_OF_DAY);
			int min = mTime.get(Calendar.MINUTE);
			Log.d(TAG, "mTime:" + mTime.get(Calendar.HOUR_OF_DAY) + ":"
					+ mTime.get(Calendar.MINUTE));
			dlg = new TimePickerDialog(this, mDialogTimeListener, hour, min,
					is24HourView());
			dlg.setCancelable(true);
			dlg.setOnDismissListener(mDialogCancel);
		}
		return dlg;
	}

	// a short time ending in AM/PM means a 12-hour clock
	private static boolean is24HourView() {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Profile.locale);
		Calendar c = Calendar.getInstance();
		String sd = df.format(c.getTime());
		// The check is case-insensitive, so both "PM" and "pm" endings count.
		return !(sd.toUpperCase().endsWith("M"));
	}

	/**
	 * Set time for auto back to changed profile
	 * 
	 * @param minutes
	 *            number of minutes to auto change back
	 */
	private void setChangeBackTime(int minutes) {
		if (mTime == null) {
			mTime = Calendar.getInstance();
		}
		// A delay of 0 with a timer already pending shows that timer's stored time and checks the
		// "at time" button. Otherwise the time is now plus the delay.
		if (minutes == 0 && Profile.mTimedTo > 0L) {
			mTime.setTimeInMillis(Profile.mTimedTo);
			RadioButton rb = (RadioButton) findViewById(R.id.rb_at_time);
			rb.setChecked(true);
		} else {
			mTime.setTimeInMillis(System.currentTimeMillis());
			mTime.add(Calendar.MINUTE, minutes);
			// For example, 13:05:40 plus 15 minutes gives 13:20:00.
			mTime.set(Calendar.SECOND, 0);
		}
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Profile.locale);

		String sTime = df.format(mTime.getTime());
		mBackTime.setText(sTime);
	}

	public void ok_pressed(View v) {
		Intent intent = new Intent();
		intent.putExtra("id", mProfileId);
		setResult(RESULT_OK, intent);
		// The return profile is recomputed at press time with the same rule as in onCreate.
		int backId = Profile.mCurrentProfile;
		if (Profile.mTimedId != 0 && Profile.mCurrentProfile == mProfileId)
			backId = Profile.mTimedId;
		ProfileTimer
				.setTimer(getApplicationContext(), mTime.getTimeInMillis(), backId);
		finish();
	}

	public void cancel_pressed(View v) {
		finish();
	}

	private TimePickerDialog.OnTimeSetListener mDialogDelayListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// For example, a delay of 1:25 gives 85 minutes.
			int minutes = hourOfDay * 60 + minute;
			setChangeBackTime(minutes);
		}
	};

	private TimePickerDialog.OnTimeSetListener mDialogTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			Calendar alr = Calendar.getInstance();
			// An hour earlier than the current one is moved to tomorrow. For the same hour with an
			// earlier minute, the check below applies: at 13:40, picking 13:10 gives today's
			// 13:10, which is past, so it moves one day ahead.
			if (alr.get(Calendar.HOUR_OF_DAY) > hourOfDay) {
				alr.add(Calendar.DAY_OF_MONTH, 1);
			}
			alr.set(Calendar.HOUR_OF_DAY, hourOfDay);
			alr.set(Calendar.MINUTE, minute);
			alr.set(Calendar.SECOND, 0);
			alr.set(Calendar.MILLISECOND, 0);
			if (alr.getTimeInMillis() < Calendar.getInstance()
					.getTimeInMillis()) {
				alr.add(Calendar.DAY_OF_MONTH, 1);
			}
			// The result is stored directly rather than through setChangeBackTime, so no minute
			// offset is added.
			mTime.setTimeInMillis(alr.getTimeInMillis());
			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Profile.locale);
			mBackTime.setText(df.format(mTime.getTime()));
		}
	};
	private DialogInterface.OnDismissListener mDialogCancel = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			Log.d(TAG, "Dialog Cancel");
			removeDialog(DIALOG_CUSTOM_TIME);
			removeDialog(DIALOG_CUSTOM_DELAY);

		}
	};
}
