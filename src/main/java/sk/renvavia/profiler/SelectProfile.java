/*
 * Builds a popup grid of buttons, one per stored profile, and lets the user apply, time, create,
 * edit or delete profiles from it. onCreate reads the profile list from Profile, picks a column
 * count, then calls addCustomButton for each profile in order. addCustomButton places each frame
 * in a RelativeLayout by anchoring it to the ids of its left and upper neighbours, which it looks
 * up in the static mRef grid. The frame's view id is the profile id, so selectButton, the click
 * handlers and the menus all find buttons and profiles through that one number.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

import sk.renvavia.profiler.Profile.Base;
import sk.renvavia.profiler.Profile.ButtonStyle;
import sk.renvavia.profiler.Profile.RingType;

public class SelectProfile extends Activity {
	
	public static final String							MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Static, so every instance of this activity shares the grid state below; onCreate resets mNr
	 * before rebuilding.
	 */
	private static Context								mContext;
	/**
	 * Count of buttons added so far; addCustomButton increments it before placing a button, so
	 * mNr-1 is the zero-based, row-major cell index of the button being added.
	 */
	private static int 									mNr = 0;
	private static int 									mBtnRows = 0;
	private static int 									mBtnCols = 0;
	/**
	 * Profile id of the frame that currently has the pressed background.
	 */
	private static int 									mSelectedId;
	/**
	 * Profile id of the button whose context menu was opened last; the context menu actions act on
	 * this id.
	 */
	private static int 									mMenuProfileId;
	/**
	 * Grid of profile ids indexed [row][col]; 0 marks an empty cell, so profile ids must be
	 * positive to act as layout anchors.
	 */
	private static int[][]								mRef;
	private static final int							TIMER_ACTIVITY = 102;
	private static final int							PREFERENCES = 101;
	private static final int                            MENU_TIMER = Menu.FIRST;
	private static final int                            MENU_NEW = Menu.FIRST+1;
	private static final int                            MENU_EDIT = Menu.FIRST+2;
	private static final int                            MENU_DELETE = Menu.FIRST+3;
	private static final int                            MENU_OPTIONS = Menu.FIRST+4;
	private static 	final String						TAG = "SelectProfile";
	private AdView										adView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
	    mContext = getApplicationContext();

	    Profile.initialize(mContext);
	    Base [] profile = Profile.getProfiles();
	    
	    // A transparent background dims what is behind the window to 0.4; otherwise the dim is
	    // full.
	    if (Profile.mTransparentBkg) {
	    	lp.dimAmount = 0.4f;
	    } else {
	    	lp.dimAmount = 1f;
	    }
	    
	    this.getWindow().setAttributes(lp);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);

	    this.setContentView(R.layout.select_profile);
	    mNr = 0;
	    // Upper bound that getCols reads, so it must be set before the getCols call: 3 for
	    // icon-only buttons, otherwise 1.
	    mBtnCols = Profile.mButtonStyle == ButtonStyle.ICON ? 3 : 1;
	     
	    // With the bound at 3, seven profiles give rows=2 and col=2 in getCols, so the grid drops
	    // to 2 columns; six or eight profiles keep 3.
	    mBtnCols = getCols(profile.length);
	    // The +1 covers a partial last row: seven profiles in 2 columns give 4 rows, that is 8
	    // cells.
	    mBtnRows = profile.length / mBtnCols + 1;
	       
	    // All cells start at 0 (empty).
	    mRef = new int[mBtnRows][mBtnCols];
	    
	    // Cleared before the buttons are built, so onResume only restarts the activity when
	    // something sets the flag again later.
	    Profile.mRefresh = false;
	    
	    for (int i=0; i<profile.length; i++) {
	        addCustomButton(profile[i]);
	    }
	    Profile.refreshWidget(mContext);
	    
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Something changed the profiles while this screen was away; the current profile is
		// applied again and the activity restarts to rebuild the grid.
		if (Profile.mRefresh) {
			Profile.changeProfile(Profile.mCurrentProfile, mContext, getWindow());
		    Intent rIntent = new Intent(this, this.getClass());
	        this.finish();
	        this.startActivity(rIntent);
		}
		
		// Moves the highlight back to the applied profile, for example after a touch that did not
		// lead to a change.
		selectButton(Profile.mCurrentProfile);
	}

	/**
	 * Picks the column count for nr buttons, using mBtnCols as the upper bound. It returns 2 when
	 * the last row would be only partly filled and the number of missing cells is at least the
	 * number of full rows. Example with bound 3: nr=4 gives rows=1 and col=2, so it returns 2.
	 * nr=8 gives rows=2 and col=1, so 3 is kept. With bound 1, col is always 1, which is never
	 * below 1, so it stays 1.
	 */
	private static int getCols(int nr) {
		int rows = nr/mBtnCols;
		int col = mBtnCols - nr%mBtnCols;
		
		if ((col > 0) & (col < mBtnCols) & (col >= rows)) {
			return 2;
		}
		return mBtnCols;
	}
	
	/**
	 * Records the current button's id at cell mNr-1; with 2 columns, button 5 goes to row 2,
	 * column 0.
	 */
	private void setRef(int id) {
		int row = (mNr-1)/mBtnCols;
		int col = (mNr-1)%mBtnCols;
		
		mRef[row][col] = id;
	}
	
	private int getLeft() {
		int row = (mNr-1)/mBtnCols;
		int col = (mNr-1)%mBtnCols;
		
		// Column 0 has no left neighbour, so it returns 0 and no RIGHT_OF rule is added.
		return col > 0 ? mRef[row][col-1] : 0;
	}
	
	private int getAbove() {
		int row = (mNr-1)/mBtnCols;
		int col = (mNr-1)%mBtnCols;
		
		// The first row returns 0, so no BELOW rule is added.
		return row > 0 ? mRef[row-1][col] : 0;
	}

	/**
	 * Adds one profile button. The frame gets the profile id as its view id and is positioned
	 * relative to its neighbours. Icon, name and small status icons are then added according to
	 * Profile.mButtonStyle.
	 */
	private void addCustomButton(Base profile) {
		mNr++;
		RelativeLayout ll = (RelativeLayout)findViewById(R.id.btn_layout);
		
		LinearLayout frame = new LinearLayout(this);
		LinearLayout.LayoutParams paramsl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsl.gravity = Gravity.CENTER_VERTICAL;
		
		frame.setLayoutParams(paramsl);
		
		// Only the active profile starts highlighted, and its id seeds mSelectedId for
		// selectButton.
		if (Profile.mCurrentProfile == profile.id) {
			frame.setBackgroundResource(R.drawable.textfield_search_empty_pressed);
			mSelectedId = profile.id;
		} else {
			frame.setBackgroundResource(R.drawable.textfield_search_empty_default);
		}
		
		frame.setOnClickListener(custBtn_listener);
		frame.setOnTouchListener(custBtn_onTouch);
		
		registerForContextMenu(frame);
		
		// The id must be set before setRef and before neighbours reference it in their layout
		// rules.
		frame.setId(profile.id);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rlp.leftMargin = pix(3);
		rlp.rightMargin = pix(3);
		rlp.bottomMargin = pix(3);
		rlp.topMargin = pix(3);
				
		int left = getLeft();
		if (left > 0) {
			rlp.addRule(RelativeLayout.RIGHT_OF, left);
		}
		int above = getAbove();
		if (above > 0) {
			rlp.addRule(RelativeLayout.BELOW, above);
		}
		ll.addView(frame, rlp);
		// Stored after the neighbour lookups, so the next button can anchor to this one.
		setRef(frame.getId());
		
		if (Profile.mButtonStyle == ButtonStyle.ICON ||
			  Profile.mButtonStyle == ButtonStyle.ICON_TEXT ||
			  Profile.mButtonStyle == ButtonStyle.ICON_TEXT_PICONS) {
			ImageView icon = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pix(65), pix(55));
		    icon.setLayoutParams(params);
			icon.setPadding(5,5,5,5);
			
			// A missing or unreadable icon asset is logged and the button is still shown without
			// its image.
			try {
				icon.setImageBitmap(getBitmapFromAsset(profile.icon));
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
			
			frame.addView(icon);
		}
		
		if (Profile.mButtonStyle == ButtonStyle.ICON_TEXT_PICONS || 
			  Profile.mButtonStyle == ButtonStyle.ICON_TEXT) {
			TextView text = new TextView(this);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pix(150), LinearLayout.LayoutParams.WRAP_CONTENT);
	    	params.leftMargin = pix(5);
	    	params.gravity = Gravity.CENTER;
	    	
		    text.setLayoutParams(params);
		    text.setTextColor(Color.BLACK);
		    Typeface face = Typeface.create( Typeface.DEFAULT_BOLD, Typeface.BOLD );
		    text.setTypeface(face);
		    
		    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		    text.setText(profile.name);
			
			frame.addView(text);
		}

		// The status icons form a vertical strip: one for the ring mode, then one for each of
		// vibrate, hang-up, timer and flight mode that is enabled.
		if (Profile.mButtonStyle == ButtonStyle.ICON_TEXT_PICONS) {
			int piconSizeW = pix(13);
			int piconSizeH = pix(12);
			
			LinearLayout piconsFrame = new LinearLayout(this);
			LinearLayout.LayoutParams piconsFrameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			piconsFrameParams.gravity = Gravity.CENTER_VERTICAL;
			piconsFrameParams.rightMargin = pix(2);
		    piconsFrame.setOrientation(LinearLayout.VERTICAL);

			piconsFrame.setLayoutParams(piconsFrameParams);
			
			ImageView ringIcon = new ImageView(this);
			LinearLayout.LayoutParams ringIconParams = new LinearLayout.LayoutParams(piconSizeW, piconSizeH);
			ringIconParams.rightMargin = pix(2);
			ringIcon.setLayoutParams(ringIconParams);
			// Any other ring type leaves the ring icon without a background.
			switch (profile.type) {
			  case SILENT:
				  ringIcon.setBackgroundResource(R.drawable.ic_ring_mode_off);
				  break;
			  case INCREASING:
				  ringIcon.setBackgroundResource(R.drawable.ic_ring_mode_inc);
				  break;
			  case NORMAL:
				  ringIcon.setBackgroundResource(R.drawable.ic_ring_mode_on);
				  break;
			  default:
				  break;
			}
			piconsFrame.addView(ringIcon);
			
			if (profile.vibrate) {
				ImageView vibraIcon = new ImageView(this);
				vibraIcon.setAdjustViewBounds(false);
				LinearLayout.LayoutParams vibraIconParams = new LinearLayout.LayoutParams(piconSizeW, piconSizeH);
				vibraIconParams.topMargin = pix(1);
				vibraIconParams.rightMargin = pix(2);
				vibraIcon.setLayoutParams(vibraIconParams);
				vibraIcon.setBackgroundResource(R.drawable.ic_vibrate);
				piconsFrame.addView(vibraIcon);
			}
			
			if (profile.hangUp) {
				ImageView hangUpIcon = new ImageView(this);
				LinearLayout.LayoutParams hangUpIconParams = new LinearLayout.LayoutParams(piconSizeW, piconSizeH);
				hangUpIconParams.topMargin = pix(1);
				hangUpIconParams.rightMargin = pix(2);
				hangUpIcon.setLayoutParams(hangUpIconParams);
				hangUpIcon.setBackgroundResource(R.drawable.ic_hang_up);
				piconsFrame.addView(hangUpIcon);
			}
			
			if (profile.timer) {
				ImageView timerIcon = new ImageView(this);
				LinearLayout.LayoutParams timerIconParams = new LinearLayout.LayoutParams(piconSizeW, piconSizeH);
				timerIconParams.topMargin = pix(1);
				timerIconParams.rightMargin = pix(2);
				timerIcon.setLayoutParams(timerIconParams);
				timerIcon.setBackgroundResource(R.drawable.ic_timer);
				piconsFrame.addView(timerIcon);
			}
			
			if (profile.flightMode) {
				ImageView flightModeIcon = new ImageView(this);
				LinearLayout.LayoutParams flightModeIconParams = new LinearLayout.LayoutParams(piconSizeW, piconSizeH);
				flightModeIconParams.topMargin = pix(1);
				flightModeIconParams.rightMargin = pix(2);
				flightModeIcon.setLayoutParams(flightModeIconParams);
				flightModeIcon.setBackgroundResource(R.drawable.ic_lock_airplane_mode);
				piconsFrame.addView(flightModeIcon);
			}
			
			frame.addView(piconsFrame);
		}
	}
	
	
	/**
	 * Loads a bitmap from the Icons folder in the assets; an open failure propagates as
	 * IOException to the caller's catch.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException {

        AssetManager assetManager = getAssets();
        InputStream istr = assetManager.open("Icons/" + strName);
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        istr.close();

        return bitmap;
	}
	
	/**
	 * Converts dp to pixels and rounds to the nearest pixel: at density 1.5, 65 dp gives 97.5 +
	 * 0.5, which truncates to 98.
	 */
	private int pix(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	
	private void selectButton(int id) {
		// Nothing is done when the id is already highlighted; a null lookup, such as id 0, is
		// skipped.
		if (id != mSelectedId) {
			LinearLayout prev = (LinearLayout)findViewById(mSelectedId);
			if (prev != null) {
				prev.setBackgroundResource(R.drawable.textfield_search_empty_default);
			}
			LinearLayout frame = (LinearLayout)findViewById(id);
			if (frame != null) {
				frame.setBackgroundResource(R.drawable.textfield_search_empty_pressed);
			}
			mSelectedId = id;
		}
	}
	
    private OnClickListener custBtn_listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Un-highlights the active profile's button and highlights the tapped one, but only
        	// when an active profile exists and its button is on screen.
        	if (Profile.mCurrentProfile != 0) {
				LinearLayout btnPrev = (LinearLayout)findViewById(Profile.mCurrentProfile);
				if (btnPrev != null) {
					btnPrev.setBackgroundResource(R.drawable.textfield_search_empty_default);
					((LinearLayout)v).setBackgroundResource(R.drawable.textfield_search_empty_pressed);
				}
			}
    		// Timed profiles open the timer screen, and onActivityResult applies them when it
    		// returns. Other profiles cancel any running timer, are applied at once and close the
    		// selector.
    		if (Profile.isTimedProfile(v.getId())) {
    			mSelectedId = v.getId();
    			openTimerScreen(mSelectedId);
    		} else {
    			ProfileTimer.cancelTimer(getApplicationContext());
    			Profile.changeProfile(v.getId(), mContext, getWindow());
                finish();	
    		}
        }
    };
    
    private OnTouchListener custBtn_onTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
			selectButton(v.getId());
           	// Returning false lets the click and long-press handling still run after the touch
           	// highlights the button.
           	return false;
        }
    };
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    
		// Set the application language
	    Profile.setAppLocale(getBaseContext());
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.select_profile_menu, menu);
    	return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The menu is rebuilt on every opening so that strings follow the locale set in
		// onCreateOptionsMenu.
		menu.clear();
		onCreateOptionsMenu(menu);
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // Remembers which button was long-pressed so the selected menu action knows which profile
	    // it acts on.
	    mMenuProfileId =  v.getId(); 
	    menu.setHeaderIcon(R.drawable.profiler_small);
	    menu.setHeaderTitle(R.string.profiler_menu);
	    menu.add(0, MENU_TIMER, 0, R.string.menu_timer);
	    menu.add(0, MENU_NEW, 0, R.string.menu_new);
		menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
		menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
		menu.add(0, MENU_OPTIONS, 0, R.string.menu_settings);
		super.onCreateContextMenu(menu, v, menuInfo);	
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		// Closing the menu without a change moves the highlight back to the active profile.
		selectButton(Profile.mCurrentProfile);
		super.onContextMenuClosed(menu);
	}
	
    // Open Timer Screen
	private void openTimerScreen(int id) {
		Intent intent = new Intent(SelectProfile.this, ProfileTimerActivity.class);
	    intent.putExtra("id", id);
		startActivityForResult(intent, TIMER_ACTIVITY);
	}
	
	// Process the menu option selected
		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
			// Process based on the type of option selected
			switch (item.getItemId()) {
				// The options-menu item and the context-menu item share this branch. The new
				// profile's id goes into mMenuProfileId and into the preferences intent.
				case R.id.new_profile:
				case MENU_NEW:
					// Create a new profile and open its Preferences
					mMenuProfileId = Profile.createProfile(null, RingType.NORMAL, "people_1.png", true); 
					Intent intentNew = new Intent(SelectProfile.this, Preferences.class);
					intentNew.putExtra("id", mMenuProfileId);
					startActivity(intentNew);
					break;
				case MENU_EDIT:
					// Open the Preferences
					Intent intentEdit = new Intent(SelectProfile.this, Preferences.class);
					intentEdit.putExtra("id", mMenuProfileId);
					startActivity(intentEdit);
					break;
				case MENU_TIMER:
					// Open the Timer Screen
					openTimerScreen(mMenuProfileId);
					break;
				// The activity restarts so the grid is rebuilt without the deleted profile.
				case MENU_DELETE:
					Profile.deleteProfile(mMenuProfileId);
					Intent intent = new Intent(SelectProfile.this, this.getClass());
					finish();
					startActivity(intent);
					break;
				case MENU_OPTIONS:
				// This branch returns directly; the other branches break and also pass the item on
				// to super.
				case R.id.options:
					// Open the Preferences
					Intent intentO = new Intent(SelectProfile.this, Preferences.class);
					startActivityForResult(intentO, PREFERENCES);
					return true;
			}
		
			// Call back not processed here so pass it down
			return super.onMenuItemSelected(featureId, item);
		}
		
	// Handle callback from various activities
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Process based on the originating activity
		switch (requestCode) {
			case TIMER_ACTIVITY:
				// Handle the result
				if (resultCode == RESULT_OK) {
					// The timer screen reports the chosen profile id; only RESULT_OK applies it,
					// and the selector then closes.
					int id = intent.getIntExtra("id",0);
					Profile.changeProfile(id, mContext, getWindow());
		            finish();	
			         }
				break;
		}
		// Call back was not processed here so pass it down
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
    /** Called when the user clicks around the custom button */
    public void onClickAround(View v) {
        finish();
    }
	
}
