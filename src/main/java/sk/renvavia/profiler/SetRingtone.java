/*
 * Lets the user pick a ringtone for one profile and supplies ringtone Uris to other code. onCreate
 * opens the system ringtone picker preset to the profile's stored choice. onActivityResult stores
 * the picked Uri under ringtone_ plus the id through Profile.setPref, then finishes whether or not
 * anything was picked. The static helpers return a profile's ringtone Uri, or locate the bundled
 * beep and silent sounds in the app's external data folder. On first use they copy those sounds
 * from assets and register them with MediaStore.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

///@startuml doc-files/SetRingtone_1.png 
///note left of SetRingtone: Ringtone settings
///@enduml
public class SetRingtone extends Activity {

	private static final String TAG = "SetRingtone";
	private int mProfileId;
	private final static int RINGTONE_REQUEST = 878;
	/**
	 * Static field, reassigned from the application context on every getRingtoneUri call.
	 */
	private static SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intentId = getIntent();
		if (intentId==null || !intentId.hasExtra("PROFILE_ID")) finish();
		mProfileId = intentId.getIntExtra("PROFILE_ID", 1);

		// getBaseContext suffices because getRingtoneUri switches to the application context
		// itself.
		Uri ringtoneUri = getRingtoneUri(getBaseContext(), mProfileId);

		Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_RINGTONE);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		// The picker hides the Silent entry and offers the Default entry.
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
				getResources().getText(R.string.select_ringtone));
		// With no Uri, null is cast to Parcelable so that the Parcelable overload of putExtra is
		// chosen.
		if (ringtoneUri != null)
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					ringtoneUri);
		else
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					(Parcelable) null);
		startActivityForResult(i, RINGTONE_REQUEST);
	}

	public static Uri getRingtoneUri(Context ctx, int profileId) {
		Uri ringtoneUri = null;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx
				.getApplicationContext());
		String ringPath = mSharedPreferences
				.getString("ringtone_" + profileId, "..");
		// The value .. marks a profile with no stored choice and maps to the system default
		// ringtone setting Uri.
		if (ringPath.equals("..")) {
			Log.d(TAG, "getRingtoneUri: ..");
			ringtoneUri = Uri.parse("content://settings/system/ringtone");
		} else {
			ringtoneUri = Uri.parse(ringPath);
		}
		return ringtoneUri;
	}

	/**
	 * returns Uri to beep_once.mp3 in the app's external data folder
	 */
	public static Uri getBeepOnceUri(Context ctx) {
		Uri ringtoneUri = null;
		String beepPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/sk.renvavia.profiler/beep_once.mp3";
		File path = new File(beepPath);
		// The first call copies the asset and returns a MediaStore content Uri. Later calls return
		// the file path parsed as a Uri, so callers get different kinds of Uri.
		if (!path.exists()) {
			Log.i(TAG, "beep_once.mp3 not found. Creating from assets.");
			ringtoneUri = setnewRingtone(ctx, "beep_once.mp3", "Beep Once");
		} else {
			ringtoneUri = Uri.parse(beepPath);
			Log.i(TAG, "Uri parses:" + ringtoneUri);
		}
		return ringtoneUri;
	}

	/**
	 * returns Uri to halfsec.mp3 in the app's external data folder
	 */
	public static Uri getSilentUri(Context ctx) {
		Uri ringtoneUri = null;
		String beepPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/sk.renvavia.profiler/halfsec.mp3";
		File path = new File(beepPath);
		// Follows the same rule as getBeepOnceUri, using halfsec.mp3 with the title Silent.
		if (!path.exists()) {
			Log.i(TAG, "halfsec.mp3 not found. Creating from assets.");
			ringtoneUri = setnewRingtone(ctx, "halfsec.mp3", "Silent");
		} else {
			ringtoneUri = Uri.parse(beepPath);
			Log.i(TAG, "Uri parses:" + ringtoneUri);
		}
		return ringtoneUri;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RINGTONE_REQUEST) {
			if (resultCode == RESULT_OK) {
				Uri uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				Profile.setPref("ringtone_" + mProfileId, uri.toString());
			}
		}
		// This activity sets no layout, so it finishes once the picker returns, on cancel as well.
		finish();
	}

	private static Uri setnewRingtone(Context ctx, String
			soundName,	String title) {
		// Both streams are closed on every path, a failed write included.
		try (InputStream fis = ctx.getAssets().open("Sounds/" + soundName)) {
			if (fis != null) {
				// copy the asset to external storage
				File path1 = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/Android/data/sk.renvavia.profiler/");
				if (!path1.exists())
					path1.mkdirs();
				File newAcc = new File(path1, soundName);
				try (OutputStream fos = new FileOutputStream(newAcc)) {
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at end of stream, so the loop copies up to 1024 bytes per
					// pass until then.
					while ((len = fis.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
				}

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA,
						newAcc.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, title);
				values.put(MediaStore.MediaColumns.SIZE, newAcc.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.ARTIST, "Profile Manager");
				// register as ringtone only
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				Uri media = MediaStore.Audio.Media
						.getContentUriForPath(newAcc.getAbsolutePath());
				// insert returns the Uri of the new media row, which becomes the result. I/O
				// errors fall through to the null return.
				return ctx.getContentResolver().insert(media, values);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "" + e);
		} catch (IOException e) {
			Log.e(TAG, "" + e);
		} // catch
		return null;
	}

}
