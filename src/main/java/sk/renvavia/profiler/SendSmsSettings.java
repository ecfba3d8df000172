/*
 * Edits the per-profile SMS options in a dimmed, dialog-style window: whether to show a dialog,
 * the message body, whether to send automatically or just close, and a dialog timeout. onCreate
 * takes the profile id from the PROFILE_ID extra and fills the widgets from default shared
 * preferences, each key a prefix plus that id. Instance state carries unsaved edits across
 * recreation. The timeout picker writes its choice back into the timeout label. ok_pressed is the
 * only path that stores the four values.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * SMS settings activity
 */
public class SendSmsSettings extends Activity {

	protected static final String TAG = "SendSmsSettings";
	private ImageView mIcon;
	private CheckBox mShowDialog;
	private RadioButton mSend, mClose;
	private EditText mMessage;
	private TextView mTimeOut;
	private SharedPreferences mSharedPreferences;
	/**
	 * Suffix of every preference key this screen reads or writes; getIntExtra falls back to 1 when
	 * the extra is absent.
	 */
	private int mProfileId; // Profile.ID
	private Window mWindow;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A dim amount of 0.3 darkens whatever lies behind this window by 30 percent.
		getWindow().getAttributes().dimAmount = 0.3f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.send_sms_settings);
		
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Intent i = getIntent();
		if (i==null || !i.hasExtra("PROFILE_ID")) finish();
		// For profile 3, for example, the keys become sms_message_3, sms_auto_send_3 and so on.
		mProfileId = i.getIntExtra("PROFILE_ID", 1);
		mWindow = getWindow();
		mShowDialog = (CheckBox) findViewById(R.id.cb_sms_show_dialog);
		mSend = (RadioButton) findViewById(R.id.rb_sms_send);
		mClose = (RadioButton) findViewById(R.id.rb_sms_close);
		mIcon = (ImageView) findViewById(R.id.sms_send_icon);
		mMessage = (EditText) findViewById(R.id.et_sms_body);
		mTimeOut = (TextView) findViewById(R.id.tv_sms_timeout);
		mTimeOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "tv onClick");
				showDialog(DIALOG_TIMEOUT);
			}
		});
		// Any exception while loading the profile icon from assets is swallowed, so the window
		// still opens with the layout's own image.
		try {
			mIcon.setImageBitmap(Profile.getBitmapFromAsset(
					getApplicationContext(),
					Profile.getProfile(mProfileId).icon));
		} catch (Exception e) {
		}
		// set Show dialog
		mShowDialog.setChecked(mSharedPreferences.getBoolean(
				"sms_show_dialog_" + mProfileId, false));
		// set Message body
		mMessage.setText(mSharedPreferences.getString("sms_message_"
				+ mProfileId, ""));
		// set Send action
		boolean bSend = mSharedPreferences.getBoolean("sms_auto_send_"
				+ mProfileId, false);
		// The two radio buttons are kept exclusive by hand: Send checked means auto-send, Close
		// checked means not.
		mSend.setChecked(bSend);
		mClose.setChecked(!bSend);
		// set Dialog Timeout
		int dlg_timeout = mSharedPreferences.getInt("sms_dlg_timeout_"
				+ mProfileId, 20);
		// The timeout defaults to 20 when none is stored. It is kept as plain text so that the
		// picker can match it and ok_pressed can parse it.
		mTimeOut.setText("" + dlg_timeout);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("sms_message", mMessage.getText()
				.toString());
		savedInstanceState.putBoolean("sms_show_dialog", mShowDialog
				.isChecked());
		savedInstanceState.putString("sms_timeout", mTimeOut.getText()
				.toString());
		// Only the Send state is saved; on restore, Close is rebuilt as its opposite.
		savedInstanceState.putBoolean("sms_auto_send", mSend.isChecked());

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMessage.setText(savedInstanceState.getString("sms_message"));
		mShowDialog.setChecked(savedInstanceState.getBoolean("sms_show_dialog"));
		mTimeOut.setText(savedInstanceState.getString("sms_timeout"));
		boolean bSend = savedInstanceState.getBoolean("sms_auto_send");
		mSend.setChecked(bSend);
		mClose.setChecked(!bSend);
	}

	/**
	 * handle radio group
	 * 
	 * @param v
	 */
	public void radioOnClick(View v) {
		// Both radio buttons share this click handler, and the clicked view's id decides which one
		// ends up checked.
		boolean bSend = (v.getId() == R.id.rb_sms_send);
		mSend.setChecked(bSend);
		mClose.setChecked(!bSend);
	}

	/**
	 * Dialog id that the timeout label's click listener passes to showDialog.
	 */
	protected static final int DIALOG_TIMEOUT = 158;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		CharSequence[] timeOut = getResources().getTextArray(
				R.array.sms_timeout_items);

		// Preselects the item whose first space-separated word equals the label text, so a label
		// reading 20 selects an item beginning with 20. With no match the first item is
		// preselected; with several matches the last one wins.
		String sTimeOut = mTimeOut.getText().toString(); // time out param
		int selected_id = 0;
		for (int i = 0; i < timeOut.length; i++) {
			if (timeOut[i].toString().split(" ")[0].equals(sTimeOut))
				selected_id = i;
		}
		switch (id) {
		case DIALOG_TIMEOUT:
			Log.d(TAG, "onCreateDialog " + id);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setSingleChoiceItems(timeOut, selected_id,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							CharSequence[] items = getResources().getTextArray(
									R.array.sms_timeout_items);
							// Only the first word of the chosen item is kept, so the label holds
							// the bare number that ok_pressed parses.
							mTimeOut.setText(items[item].toString().split(" ")[0].toString());
							dialog.dismiss();
						}
					});
			builder.setTitle(getString(R.string.sms_select_timeout));
			dialog = builder.create();
			dialog.show();
			Log.d(TAG, "onCreateDialog, aft show " + id);
			break;
		}
		return dialog;
	}

	public void ok_pressed(View view) {
		mSharedPreferences.edit().putBoolean("sms_show_dialog_" + mProfileId,
				mShowDialog.isChecked()).commit();
		mSharedPreferences.edit().putString("sms_message_" + mProfileId,
				mMessage.getText().toString()).commit();
		// The label holds the default or the first word of a timeout item. A non-numeric word
		// would throw NumberFormatException here, after the show-dialog and message keys are
		// already committed.
		int dlg_timeout = Integer.parseInt(mTimeOut.getText().toString());
		mSharedPreferences.edit().putInt("sms_dlg_timeout_" + mProfileId,
				dlg_timeout).commit();
		mSharedPreferences.edit().putBoolean("sms_auto_send_" + mProfileId,
				mSend.isChecked()).commit();
		// Each value goes through its own edit and commit, so the four writes happen one after
		// another.
		finish();
	}

	public void cancel_pressed(View view) {
		finish();
	}

}
