/*
 * Shows an info screen with the app's version name and code, the text of a bundled changelog
 * asset, and a tappable row that opens the app's store listing. onCreate fills the version fields,
 * wires the click listener and then loads the changelog.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class InfoActivity extends Activity {
	Intent goToMarket = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.info);
		try{
			TextView t = (TextView) findViewById(R.id.verName);
			t.setText(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		    t = (TextView) findViewById(R.id.verCode);
			t.setText(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode+"");
		}catch(Exception eError) {}
		LinearLayout v = (LinearLayout) findViewById(R.id.go_market);
		v.setOnClickListener(go_market);
		showChangeLog();
	}
	private View.OnClickListener go_market = new View.OnClickListener() {
		 
		@Override
		public void onClick(View v) {
			Log.i("","Go to market");
			try{
				// The intent is built only once and started on every tap.
				if(goToMarket==null){
					goToMarket = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=sk.renvavia.profiler"));
				}
				InfoActivity.this.startActivity(goToMarket);
				Log.i("","start activity");
			}catch(Throwable t){
				Log.i("","Chyba: "+t);
			}
		}
	};
	
	private void showChangeLog() {
		InputStream is;
		try {
			is = getAssets().open("ChangeLog.txt");
			// The buffer is sized from available(), and a single read fills it with the asset's
			// bytes.
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);

			is.close();

			// The bytes are decoded with the platform default charset.
			String text = new String(buffer);
			TextView tv = (TextView)findViewById(R.id.change_log);
			tv.setText(text);
		} catch (IOException e) {
			// Wrapping the IOException as unchecked means a missing or unreadable asset makes
			// onCreate fail.
			throw new RuntimeException(e);
		}
	}
}
