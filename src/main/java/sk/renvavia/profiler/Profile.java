/*
 * Keeps the profiles and the app's options in the default SharedPreferences, and mirrors the
 * global options and the current profile in static fields that other classes read. initialize has
 * to run before anything else, since it sets the shared context and preferences object that every
 * other method uses; it seeds four profiles when no name_ key exists and then copies the stored
 * values into the static fields. changeProfile stores the new current id, reloads through
 * initialize, and only then pushes the loaded values to the system: ringer mode and volumes,
 * vibration, brightness, radio and rotation switches, then the status-bar notification and the
 * home-screen widget. getProfiles and getProfile read a profile's keys straight from storage and
 * leave the static fields alone.
 */
package sk.renvavia.profiler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The profiles and the current profile's values. Every setting lives in the default
 * SharedPreferences: the global options under their own keys, each profile's values under keys
 * ending in "_" + its id (name_3, ring_type_3, ...), the current profile under current_profile.
 */
public class Profile {
	private static final String TAG = "Profile";
	/**
	 * The same id is used to post and to cancel, so each call to setNotification replaces or
	 * removes the one status-bar entry.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Application context set by initialize; it and mSharedPreferences stay null until then, so
	 * every method that uses them needs initialize to have run.
	 */
	private static Context mContext;
	private static SharedPreferences mSharedPreferences;

	/** In-app purchase. Nothing in the app grants it, so it stays unpaid and ads show. */
	public static Boolean mAppPurchase = false;
	/**
	 * Set to true by createProfile; nothing in this class sets it back.
	 */
	public static boolean mRefresh = false;
	/**
	 * Replaced by setAppLocale with either the system locale or the one stored under LOCALIZATION.
	 */
	public static Locale locale = Locale.getDefault();

	// global options
	public static ButtonStyle mButtonStyle = ButtonStyle.ICON_TEXT_PICONS;
	public static boolean mStatusBar = true;
	public static boolean mTransparentBkg = true;
	public static boolean mDoubleShake = false;

	// current profile
	public static int mCurrentProfile = 0;
	public static String mProfileName = "";
	public static String mIconName = "";
	public static String mRingPath = "";
	public static RingType mRingType = RingType.NORMAL;
	public static boolean mVibration = true;
	public static int mVolumeRingtone = 0;
	/** Seconds before an incoming call is ended; -1 = never. */
	public static int mHangUpDelay = -1;
	public static boolean mShowSmsDialog = false;
	public static int mIncreaseVolumeMin = 2;
	public static int mIncreaseVolumeMax = 7;
	public static int mIncreaseVolumeDelay = 2;

	// timed switch back
	public static long mTimedTo = 0;
	public static int mTimedId = 0;

	public enum RingType {
		SILENT, NORMAL, INCREASING, BEEP_ONCE;

		/** Unknown values give NORMAL. */
		public static RingType getByValue(String value) {
			return byValue(values(), value, NORMAL);
		}
	}

	public enum ButtonStyle {
		ICON, ICON_TEXT, ICON_TEXT_PICONS;

		/** Unknown values give ICON_TEXT_PICONS, the default of the option. */
		public static ButtonStyle getByValue(String value) {
			return byValue(values(), value, ICON_TEXT_PICONS);
		}
	}

	public enum Switch {
		ON, OFF, NO_CHANGE;

		/** Unknown values give NO_CHANGE. */
		public static Switch getByValue(String value) {
			return byValue(values(), value, NO_CHANGE);
		}
	}

	/** The constant stored as value, else the default. */
	private static <T extends Enum<T>> T byValue(T[] values, String value, T defaultValue) {
		for (T t : values) {
			if (t.toString().equals(value)) return t;
		}
		return defaultValue;
	}

	/** What the profile grid shows of one profile. */
	public static class Base {
		public int id;
		public String name;
		public String icon;
		public RingType type;
		public boolean vibrate;
		/**
		 * True when the profile's hang_up value is anything but "-1", so a delay of 0 seconds also
		 * counts.
		 */
		public boolean hangUp;
		public boolean timer;
		public boolean flightMode;
	}

	/**
	 * Loads the settings and the current profile. On the first start it creates the default
	 * profiles and makes the first one current.
	 */
	public static void initialize(Context context) {
		// The application context is kept rather than the caller's, so the static field does not
		// hold on to an Activity.
		mContext = context.getApplicationContext();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// The first profile gets id 1 and each later one the next id, so Home, Car, Office and
		// Meeting get 1 to 4, and Home's id 1 is stored as current through the int overload of
		// setPref.
		if (getIds().isEmpty()) {
			setPref("current_profile", createProfile(mContext.getString(R.string.Home), RingType.NORMAL, "home.png", true));
			createProfile(mContext.getString(R.string.Car), RingType.INCREASING, "car.png", false);
			createProfile(mContext.getString(R.string.Office), RingType.BEEP_ONCE, "office.png", true);
			createProfile(mContext.getString(R.string.Meeting), RingType.SILENT, "meeting.png", true);
		}

		mButtonStyle = ButtonStyle.getByValue(mSharedPreferences.getString("button_style", ButtonStyle.ICON_TEXT_PICONS.toString()));
		mStatusBar = mSharedPreferences.getBoolean("status_bar", true);
		mTransparentBkg = mSharedPreferences.getBoolean("transparent_background", true);
		mDoubleShake = mSharedPreferences.getBoolean("double_shake", false);
		mTimedTo = mSharedPreferences.getLong("timed_to", 0);
		mTimedId = mSharedPreferences.getInt("timed_id", 0);
		setAppLocale(mContext);

		// With no current_profile key this is 0, which no created profile uses, so getProfile then
		// returns the empty-named defaults.
		mCurrentProfile = mSharedPreferences.getInt("current_profile", 0);
		int id = mCurrentProfile;
		Base current = getProfile(id);
		mProfileName = current.name;
		mIconName = current.icon;
		mRingType = current.type;
		mVibration = current.vibrate;
		mRingPath = mSharedPreferences.getString("ringtone_" + id, Settings.System.DEFAULT_RINGTONE_URI.toString());
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// An unset volume falls back to the ring stream's present volume, so such a profile keeps
		// whatever volume the phone had.
		mVolumeRingtone = mSharedPreferences.getInt("volume_ringtone_" + id, am.getStreamVolume(AudioManager.STREAM_RING));
		// hang_up is stored as a String, not an int; a value that is not a whole number makes
		// parseInt throw NumberFormatException.
		mHangUpDelay = Integer.parseInt(mSharedPreferences.getString("hang_up_" + id, "-1"));
		mShowSmsDialog = mSharedPreferences.getBoolean("sms_show_dialog_" + id, false);
		mIncreaseVolumeMin = mSharedPreferences.getInt("inc_ring_start_" + id, 2);
		mIncreaseVolumeMax = mSharedPreferences.getInt("inc_ring_end_" + id, 7);
		mIncreaseVolumeDelay = mSharedPreferences.getInt("inc_ring_delay_" + id, 2);
	}

	public static void setPref(String key, String value) {
		// commit writes synchronously, so a following read or initialize already sees the value.
		mSharedPreferences.edit().putString(key, value).commit();
	}

	public static void setPref(String key, long value) {
		mSharedPreferences.edit().putLong(key, value).commit();
	}

	public static void setPref(String key, int value) {
		mSharedPreferences.edit().putInt(key, value).commit();
	}

	/** LOCALIZATION holds a language code, or "default" for the system's language. */
	public static void setAppLocale(Context context) {
		// Reads through the given context rather than mSharedPreferences, so it works even before
		// initialize has run.
		String lng = PreferenceManager.getDefaultSharedPreferences(context).getString("LOCALIZATION", "default");
		if (lng.equals("default")) {
			locale = Resources.getSystem().getConfiguration().locale;
		} else {
			locale = new Locale(lng);
		}
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		// Only the resources of the given context are updated; for example LOCALIZATION "sk" gives
		// new Locale("sk") for strings loaded through that context afterwards.
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static boolean showAd(Context context) {
		// The context is not used; the answer depends only on mAppPurchase.
		return !mAppPurchase;
	}

	/** Profile ids in ascending order; each profile has a name_<id> key. */
	private static ArrayList<Integer> getIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (String key : mSharedPreferences.getAll().keySet()) {
			// Only keys of the form name_<digits> count, so name_12 adds 12 while keys like
			// ring_type_12 are ignored.
			if (key.matches("name_\\d+")) {
				ids.add(Integer.valueOf(key.substring(5)));
			}
		}
		// Sorting the Integers gives numeric order: name_10, name_2 and name_1 give [1, 2, 10],
		// not the keys' string order.
		Collections.sort(ids);
		return ids;
	}

	public static Base[] getProfiles() {
		ArrayList<Integer> ids = getIds();
		Base[] profiles = new Base[ids.size()];
		for (int i = 0; i < profiles.length; i++) {
			profiles[i] = getProfile(ids.get(i));
		}
		return profiles;
	}

	/** Never null: an unknown id gives a profile of empty name and default values. */
	public static Base getProfile(int id) {
		Base p = new Base();
		p.id = id;
		p.name = mSharedPreferences.getString("name_" + id, "");
		p.icon = mSharedPreferences.getString("icon_" + id, "");
		// A missing ring_type key reads as "", which byValue turns into NORMAL.
		p.type = RingType.getByValue(mSharedPreferences.getString("ring_type_" + id, ""));
		p.vibrate = mSharedPreferences.getBoolean("vibration_" + id, true);
		p.hangUp = !mSharedPreferences.getString("hang_up_" + id, "-1").equals("-1");
		p.timer = isTimedProfile(id);
		// A missing flightmode key gives NO_CHANGE, so flightMode is true only for a stored ON.
		p.flightMode = Switch.getByValue(mSharedPreferences.getString("flightmode_" + id, "")) == Switch.ON;
		return p;
	}

	/** A null name gives the default name of a new profile. Returns the new id; the grid rebuilds. */
	public static int createProfile(String name, RingType type, String icon, boolean vibrate) {
		ArrayList<Integer> ids = getIds();
		// The new id is the highest existing id plus one, so with ids [1, 2, 4] the new one is 5,
		// and an id freed below the highest is not reused.
		int id = ids.isEmpty() ? 1 : ids.get(ids.size() - 1) + 1;
		if (name == null) {
			name = mContext.getString(R.string.new_profile);
		}
		// All four keys go in one commit, so getIds never sees a name_ key without its ring type,
		// icon and vibration.
		mSharedPreferences.edit()
				.putString("name_" + id, name)
				.putString("ring_type_" + id, type.toString())
				.putString("icon_" + id, icon)
				.putBoolean("vibration_" + id, vibrate)
				.commit();
		mRefresh = true;
		return id;
	}

	/** Removes every key of the profile. */
	public static void deleteProfile(int id) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		for (String key : mSharedPreferences.getAll().keySet()) {
			// Every key with the suffix goes, including settings this class does not list: id 3
			// removes name_3 and volume_music_3, while name_13 stays because it ends in "13".
			// current_profile is not touched, so deleting the current profile leaves it pointing
			// at an id that getProfile answers with defaults.
			if (key.endsWith("_" + id)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public static boolean isTimedProfile(int id) {
		return mSharedPreferences.getBoolean("open_timer_" + id, false);
	}

	/**
	 * Makes the profile current and applies it to the phone; a window, when given, also takes
	 * the brightness at once.
	 */
	public static void changeProfile(int id, Context context, Window window) {
		Log.d(TAG, "changeProfile: " + id);
		// Written through the caller's context before initialize so that the reload picks up this
		// id as the current profile.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("current_profile", id).commit();
		// initialize reloads every static field from storage; the steps below read mRingType,
		// mVibration, mVolumeRingtone and mIncreaseVolumeMin from that reload.
		initialize(context);

		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		switch (mRingType) {
		case SILENT:
			am.setRingerMode(mVibration ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);
			break;
		case BEEP_ONCE:
			// the beep is played by CallService while ringing
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;
		// The ring starts at the profile's lowest increasing volume.
		case INCREASING:
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			am.setStreamVolume(AudioManager.STREAM_RING, mIncreaseVolumeMin, 0);
			break;
		// NORMAL uses the profile's stored ringtone volume.
		default:
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			am.setStreamVolume(AudioManager.STREAM_RING, mVolumeRingtone, 0);
			break;
		}
		// Alarm, notification and music volumes change only for keys the profile stores.
		setVolume(am, AudioManager.STREAM_ALARM, "volume_alarm_" + id);
		setVolume(am, AudioManager.STREAM_NOTIFICATION, "volume_notification_" + id);
		setVolume(am, AudioManager.STREAM_MUSIC, "volume_music_" + id);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				mVibration ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);

		// A profile without a brightness_ key gives -1, so brightness stays as it is.
		setBrightness(mSharedPreferences.getInt("brightness_" + id, -1), window);
		setSwitches(id);

		// The notification and widget are refreshed last so they show the name and icon just
		// loaded.
		setNotification();
		refreshWidget(mContext);
	}

	/** A volume that the profile does not store stays as it is. */
	private static void setVolume(AudioManager am, int stream, String key) {
		if (mSharedPreferences.contains(key)) {
			am.setStreamVolume(stream, mSharedPreferences.getInt(key, 0), 0);
		}
	}

	/** -1 no change, -2 automatic, else percent of the full 0-255 range. */
	private static void setBrightness(int bright, Window window) {
		if (bright == -1) return;
		ContentResolver cr = mContext.getContentResolver();
		if (bright == -2) {
			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} else {
			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			// For example 50 percent gives 50 * 255 / 100 = 127 in integer arithmetic, and 100
			// gives 255.
			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, bright * 255 / 100);
		}
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			// The window takes the value at once as a 0 to 1 fraction (50 gives 0.5f), or drops
			// its own override when brightness is automatic.
			lp.screenBrightness = bright == -2 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : bright * 0.01f;
			window.setAttributes(lp);
		}
	}

	private static Switch getSwitch(String key, Switch defaultValue) {
		return Switch.getByValue(mSharedPreferences.getString(key, defaultValue.toString()));
	}

	private static void setSwitches(int id) {
		ContentResolver cr = mContext.getContentResolver();
		// Flight mode defaults to OFF when the key is missing, unlike the other switches, which
		// default to NO_CHANGE, so a profile without the key turns flight mode off.
		Switch sw = getSwitch("flightmode_" + id, Switch.OFF);
		if (sw != Switch.NO_CHANGE) {
			Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, sw == Switch.ON ? 1 : 0);
			// The broadcast carries the new state in its state extra for receivers of the airplane
			// mode change.
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", sw == Switch.ON);
			mContext.sendBroadcast(intent);
		}
		sw = getSwitch("bluetooth_" + id, Switch.NO_CHANGE);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter the switch is skipped.
		if (sw != Switch.NO_CHANGE && bt != null) {
			if (sw == Switch.ON) bt.enable();
			else bt.disable();
		}
		sw = getSwitch("wifi_" + id, Switch.NO_CHANGE);
		if (sw != Switch.NO_CHANGE) {
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(sw == Switch.ON);
		}
		sw = getSwitch("mobile_data_" + id, Switch.NO_CHANGE);
		if (sw != Switch.NO_CHANGE) {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// A failure to change mobile data is only logged, so the remaining switches still
			// apply.
			try {
				tm.setDataEnabled(sw == Switch.ON);
			} catch (Exception e) {
				Log.e(TAG, "Mobile data: " + e);
			}
		}
		sw = getSwitch("rotate_" + id, Switch.NO_CHANGE);
		if (sw != Switch.NO_CHANGE) {
			Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, sw == Switch.ON ? 1 : 0);
		}
		sw = getSwitch("gps_" + id, Switch.NO_CHANGE);
		// Location is set only on SDK 10 or lower; on later versions the gps_ switch is read and
		// has no effect.
		if (android.os.Build.VERSION.SDK_INT <= 10 && sw != Switch.NO_CHANGE) {
			Settings.Secure.setLocationProviderEnabled(cr, LocationManager.GPS_PROVIDER, sw == Switch.ON);
		}
	}

	/** Shows the current profile in the status bar while the option is on, else removes it. */
	public static void setNotification() {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!mStatusBar) {
			nm.cancel(NOTIFICATION_ID);
			return;
		}
		RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.notification);
		// If the icon asset cannot be opened the error is logged and the notification is still
		// posted, without the image.
		try {
			view.setImageViewBitmap(R.id.image, getBitmapFromAsset(mContext, mIconName));
		} catch (IOException e) {
			Log.e(TAG, "" + e);
		}
		view.setTextViewText(R.id.title, mProfileName);
		view.setTextViewText(R.id.text, mContext.getString(R.string.notification_text));

		// mProfileName is the ticker text; the visible content comes from the RemoteViews set
		// next.
		Notification notification = new Notification(R.drawable.profiler_small, mProfileName, System.currentTimeMillis());
		notification.contentView = view;
		// Tapping the notification opens SelectProfile.
		notification.contentIntent = PendingIntent.getActivity(mContext, 0,
				new Intent(mContext, SelectProfile.class), 0);
		// These flags keep the user from dismissing the entry; it goes away only when
		// setNotification runs with the option off.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		nm.notify(NOTIFICATION_ID, notification);
	}

	/** Asks Widget_1x1 to show the current profile. */
	public static void refreshWidget(Context context) {
		// An explicit intent, so only Widget_1x1 receives the update request.
		Intent intent = new Intent(context, Widget_1x1.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(intent);
	}

	public static Bitmap getBitmapFromAsset(Context context, String strName) throws IOException {
		// Names are relative to the Icons folder in assets, so "home.png" opens Icons/home.png;
		// decodeStream returns null for data it cannot decode.
		InputStream istr = context.getAssets().open("Icons/" + strName);
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		istr.close();
		return bitmap;
	}
}
