/*
 * Shows a dialog that lets the user send an SMS to a number passed in the intent, filled with a
 * per-profile message from shared preferences. A one-second Handler countdown starts from a
 * per-profile timeout. Touching or typing in the message stops it, and when it reaches zero it
 * sends if auto-send is on, or else closes. While resumed, the window shows over the lock screen
 * and the keyguard is disabled; onPause enables it again.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class SendSmsActivity extends Activity {
	public static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION";
	protected static final String TAG = "SendSmsActivity";

	private int mProfileId;
	private String mTelNumber;
	private SharedPreferences mSharedPreferences;
	private KeyguardLock mLock;
	private boolean mScreenWasLocked;
	private Window mWindow;

	private TextView mAddress;
	private EditText mMessage;
	private TextView mTimeOut;
	/**
	 * Static, so it is shared by all instances; onCreate resets it to false after posting the
	 * first tick.
	 */
	private static boolean mStopTimer = false;
	private long mUpdatePeriod = 1 * 1000;
	private int mCurrentTimer;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.send_sms_dialog);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Get the intent data
		final Intent intent = getIntent();
		if (null == intent) {
			finish();
			return;
		} else {
			// Both extras are required; without them the dialog closes before any view or timer is
			// set up.
			if (!intent.hasExtra("PROFILE_ID") || !intent.hasExtra("TEL_NUMBER")) {
				finish();
				return;
			}
		}
		mProfileId = intent.getIntExtra("PROFILE_ID", 1);
		mTelNumber = intent.getStringExtra("TEL_NUMBER");
		mWindow = this.getWindow();

		mAddress = (TextView) findViewById(R.id.sms_name);
		mMessage = (EditText) findViewById(R.id.sms_body);
		mTimeOut = (TextView) findViewById(R.id.sms_timeout);

		mAddress.setText(getContactName(mTelNumber, getApplicationContext()));
		mMessage.setText(mSharedPreferences.getString("sms_message_" + mProfileId, ""));

		mMessage.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				mStopTimer = true;
				mTimeOut.setText("");
				return false;
			}
		});

		mMessage.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mStopTimer = true;
				mTimeOut.setText("");
				return false;
			}
		});

		mHandler = new Handler();
		// Countdown start in seconds, 20 unless the profile stores its own value.
		mCurrentTimer = mSharedPreferences.getInt("sms_dlg_timeout_" + mProfileId, 20);
		mTimeOut.setText("" + mCurrentTimer);
		mHandler.postDelayed(mUpdateTimer, mUpdatePeriod);

		mStopTimer = false;
	}

	private Runnable mUpdateTimer = new Runnable() {

		@Override
		public void run() {
			// Decrements on every tick even when stopped, but once stopped it neither updates the
			// label nor posts another tick, so the chain ends.
			mCurrentTimer = mCurrentTimer - 1;

			if (mStopTimer != true) {
				mTimeOut.setText("" + mCurrentTimer);

				if (mCurrentTimer > 0)
					mHandler.postDelayed(mUpdateTimer, mUpdatePeriod);
				else {
					// At zero, a profile with auto-send sends the text as it stands; otherwise the
					// dialog just closes.
					boolean mSend = mSharedPreferences.getBoolean("sms_auto_send_" + mProfileId, false);
					if (mSend == true && mStopTimer != true) {
						send_pressed(null);
					} else {
						cancel_pressed(null);
					}
				}
			}
		}
	};

	/**
	 * Returns the display name for a number, or the number itself when no contact matches. It
	 * starts with the legacy Contacts URI and name column, then uses reflection to switch to
	 * ContactsContract.PhoneLookup when that class exists; if the lookup throws, the legacy values
	 * are kept.
	 */
	public static String getContactName(String phoneNumber, Context context) {
		Uri uri;
		String[] projection;
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;

		projection = new String[] { android.provider.Contacts.People.NAME };

		try {
			Class<?> c = Class.forName("android.provider.ContactsContract$PhoneLookup");
			// The field is static, so the object passed to get is ignored.
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] { "display_name" };
		} catch (Exception e) {
		}

		uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

		String contactName = phoneNumber;
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(0);
		}
		cursor.close();

		return contactName;
	}

	@Override
	protected void onResume() {
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// Besides the dim, the flags turn the screen on, keep it on and show this window above the
		// lock screen.
		lp.dimAmount = 0.3f;
		w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// The keyguard stays disabled only while this activity is resumed; onPause enables it
		// again.
		this.mLock = km.newKeyguardLock("SendSmsActivity");
		this.mLock.disableKeyguard();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "LockScreen");
		this.mLock.reenableKeyguard();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The countdown ends with this dialog, so a dismissed or recreated one sends nothing.
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateTimer);
		super.onDestroy();
	}

	public void send_pressed(View view) {
		SmsManager sm = SmsManager.getDefault();

		mStopTimer = true;
		// divideMessage splits long text into SMS-sized parts. Each part is sent on its own, with
		// a broadcast on ACTION_SMS_SENT, and is written to the sent box.
		List<String> messages = sm.divideMessage(mMessage.getText().toString());
		for (String message : messages) {
			Log.i(TAG, "Send SMS: " + message);

			sm.sendTextMessage(mTelNumber, null, message, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_SMS_SENT), 0), null);
			ContentValues values = new ContentValues();
			values.put("address", mTelNumber);
			values.put("body", message);

			// Records the part in the sent box through the SMS content provider.
			getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
		}
		finish();
	}

	public void cancel_pressed(View view) {
		// Stopping the timer first keeps any tick that is still queued from sending after the user
		// cancels.
		mStopTimer = true;
		finish();
	}

}
