/*
 * Schedules a one-shot alarm that switches back to a stored profile at a given wall-clock time,
 * and handles that alarm when it fires. setTimer stores the time and profile id in Profile's
 * static fields and preferences, then setAlarm registers a broadcast aimed at this receiver.
 * onReceive clears the stored time and changes to the profile carried in the "id" extra.
 * cancelTimer removes the pending alarm and resets both values to zero. A time of zero means no
 * timer is pending.
 */
package sk.renvavia.profiler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ProfileTimer extends BroadcastReceiver {
	private static final String TAG = "ProfileTimer";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "ProfileTimer - onReceive");
		int id = 0;
		if (intent.hasExtra("id")) {
			// A missing extra leaves id at 0, and any id of 0 or below makes the broadcast do
			// nothing.
			id = intent.getIntExtra("id", 0);
		}
		if (id > 0) {
			// Profile is initialized first because the receiver can run with no activity having
			// set it up.
			Profile.initialize(context);
			Profile.mTimedTo = 0;
			Profile.mTimedId = 0;
			Profile.setPref("timed_to", 0L);
			Profile.changeProfile(id, context, null);
		}
	}

	public static void setTimer(Context appContext, long fireTime, int id) {
		Profile.initialize(appContext);
		Profile.mTimedTo = fireTime;
		Profile.mTimedId = id;
		Profile.setPref("timed_to", Profile.mTimedTo);
		Profile.setPref("timed_id", Profile.mTimedId);
		setAlarm(appContext);
	}

	public static void setAlarm(Context appContext) {
		// With no pending time, nothing is scheduled.
		if (Profile.mTimedTo != 0) {
			AlarmManager alarmMgr = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(appContext, ProfileTimer.class);
			intent.putExtra("id", Profile.mTimedId);
			// Request code 0 and the same target component give one shared PendingIntent.
			// FLAG_UPDATE_CURRENT replaces its extra, so a new timer overrides the earlier one
			// instead of adding a second alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					appContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP fires at the absolute time in milliseconds and wakes the device if it is
			// asleep.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, Profile.mTimedTo,
					pendingIntent);
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
					Profile.locale);
			Calendar mTime = Calendar.getInstance();
			mTime.setTimeInMillis(Profile.mTimedTo);
			Log.d(TAG, "Set profile Back to "
					+ Profile.getProfile(Profile.mTimedId).name + " at: "
					+ df.format(mTime.getTime()));
		}
	}

	public static void cancelTimer(Context appContext) {
		Log.d(TAG, "Cancel timer for switch profile to:"
				+ Profile.getProfile(Profile.mTimedId).name);
		AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(appContext, ProfileTimer.class);
		// The intent carries no extra, but PendingIntent matching ignores extras, so this matches
		// the one registered in setAlarm and cancels it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.cancel(pendingIntent);
		Profile.mTimedTo = 0L;
		Profile.mTimedId = 0;
		Profile.setPref("timed_to", Profile.mTimedTo);
		Profile.setPref("timed_id", Profile.mTimedId);
	}
}
