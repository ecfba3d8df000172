/*
 * Shows every image in the app's "Icons" asset folder as a grid and saves the tapped file name as
 * the icon of the profile whose id came with the launching intent. onCreate reads the id, lists
 * the assets and hands the names to GalleryAdapter. getView builds one bordered image per name and
 * tags it with that name. The shared click listener reads the tag, writes the preference
 * "icon_<id>" and closes the activity.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class SelectIcon extends Activity {
    private final static String TAG = "SelectIcon"; 
	private GridView mGridView;
	/**
	 * Stays 0 when the intent lacks PROFILE_ID; taps are then ignored, so nothing is saved and the
	 * screen stays open.
	 */
	private int mProfileId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_icon);
        
    	Intent intent = getIntent();
    	if (intent.hasExtra("PROFILE_ID")) 
    		mProfileId = intent.getIntExtra("PROFILE_ID", 0);
        
    	mGridView = (GridView)findViewById(R.id.icons_gridview);
    	AssetManager assets = getAssets();  
    	try{
        	String []iconNames  = assets.list("Icons");
            mGridView.setAdapter(new GalleryAdapter(this, iconNames));
    	} catch (Exception ex) {
            // No adapter is set on this path, so the grid stays empty.
            Log.e(TAG, "getAssets error: " + ex);
    	}
    }
    
    private int pix(int dip) {
    	final float scale = getResources().getDisplayMetrics().density;
    	// Converts dip to pixels, rounded to nearest; e.g. 55 dip at density 1.5 gives 82.5 + 0.5
    	// = 83 px.
    	return (int) (dip*scale + 0.5f);
    }
    
    public class GalleryAdapter extends BaseAdapter {
    	private Context mContext;
    	private String[] mIconNames;

    	public class ViewHolder {
    		String iconName;
    	}
    	
		private View.OnClickListener icon_listener = new View.OnClickListener(){
			public void onClick(View view) {
				// The tag was set in getView and holds the icon's file name.
				ViewHolder holder = (ViewHolder)view.getTag();
				if (mProfileId > 0) {
					Profile.setPref("icon_" + mProfileId, holder.iconName);
					finish();
				}
			}
		};    	
    	
		public GalleryAdapter(Context context, String[] iconNames){
			mContext = context;
			mIconNames = iconNames;
		}
		
	    public int getCount() {
	        return mIconNames.length;
	    }
	    
	    public Object getItem(int position) {
	        return position;
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		// Views are built fresh on each call; convertView is not reused.
    		ViewHolder holder = new ViewHolder();
    		
    		ImageView imgView =new ImageView(mContext);
    		// If loading fails, the cell still shows and stays clickable, just without an image.
    		try {
    			imgView.setImageBitmap(getBitmapFromAsset(mIconNames[position]));
    		} catch (Exception e) {}
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(pix(55), pix(55));
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            imgView.setLayoutParams(iconParams);
            
            RelativeLayout borderImg = new RelativeLayout(mContext);
            // Padding is in raw pixels, unlike the 55-dip icon size, so the border width does not
            // scale with density.
            borderImg.setPadding(8, 8, 8, 8);
            borderImg.setBackgroundColor(0xFF333333);
            borderImg.addView(imgView);
            borderImg.setOnClickListener(icon_listener);
            
    		holder.iconName = mIconNames[position];
            borderImg.setTag(holder);
    		return borderImg;
    	}
    }
    
	/* Tries to load icon bitmap from assets 
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException 
	{
	    AssetManager assetManager = getAssets();
	    // Names from assets.list("Icons") are relative to that folder, so the prefix is needed to
	    // open the file.
	    InputStream istr = assetManager.open("Icons/" + strName);
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);
	    istr.close();
	    return bitmap;
	}        
}
