/*
 * Home-screen widget showing the current profile's icon and name; a tap sends a SELECT_PROFILE
 * broadcast back to this provider, which opens SelectProfile. Every broadcast received, the tap
 * included, runs init, which reloads Profile, rebuilds the RemoteViews with the name, the icon and
 * the tap intent, and pushes them to all widgets of this provider. The static fields are shared by
 * init and the show methods, so init must run before either show method is called.
 */
package sk.renvavia.profiler;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;

public class Widget_1x1 extends AppWidgetProvider {
	private static final	String	TAG					= "Widget_1x1";

	private static Context mContext;
	private static AppWidgetManager  mAppWidgetManager;
	private static ComponentName mWidget;
	private static AssetManager mAssetManager;
	private static RemoteViews remoteView;

	
	@Override
	public void onReceive(Context context, Intent intent){
		String action = intent.getAction();
		if(action != null && action.equals("SELECT_PROFILE")) {
			openActivity(context);
		}
		init(context);
		super.onReceive(context, intent);
	}

	private void init(Context context) {
		// Only the first context is kept; the asset manager is taken from it once.
		if(mContext == null) {
			mContext = context;
		}
		remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
		mAppWidgetManager = AppWidgetManager.getInstance(context);
		mWidget = new ComponentName(context, getClass());
		if(mAssetManager == null) {
			mAssetManager = mContext.getAssets();
		}

		Profile.initialize(context);

		showProfileIcon(false);
		showProfileName(false);

		Intent intent = new Intent(context, getClass());
		intent.setAction("SELECT_PROFILE");
		// Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse one PendingIntent for
		// the tap.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.widget_1x1, pi);
		
		mAppWidgetManager.updateAppWidget(mWidget, remoteView);		

	}

public void openActivity(Context context) {
	Intent intent = new Intent(context, SelectProfile.class);
	// NEW_TASK is needed because the activity is started from a receiver context, not from an
	// activity.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	context.startActivity(intent);
}
	
	public void showProfileName(boolean update) {
		remoteView.setTextViewText(R.id.widtget_text, Profile.mProfileName);
		if (update) {
			mAppWidgetManager.updateAppWidget(mWidget, remoteView);		
		}
	}

	public void showProfileIcon(boolean update) {
		try {
			Bitmap icon = getBitmapFromAsset(Profile.mIconName);
			remoteView.setImageViewBitmap(R.id.widget_icon, icon);
		} catch (Exception e) {
			Log.e(TAG, "Exception:"+e);
		}	
		
		if (update) {
			mAppWidgetManager.updateAppWidget(mWidget, remoteView);		
		}
	}

	private Bitmap getBitmapFromAsset(final String strName) throws IOException {
		
		// Icons are read by file name from the assets folder Icons.
		InputStream istr = mAssetManager.open("Icons/"+strName);
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		istr.close();
		return bitmap;
	}
	

}
