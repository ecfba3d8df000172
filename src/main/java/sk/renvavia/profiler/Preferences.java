/*
 * Builds this app's settings UI entirely in code as preference screens and keeps their titles and
 * summaries in step with the default shared preferences. onCreate chooses what to show from the
 * "id" extra. A value of -1 only applies the app locale and closes. A value of 0, or no extra at
 * all, builds the full tree of profile list, language and global options. Any other value builds
 * the screen of that one profile. Per-profile keys carry the profile id as a suffix (for example
 * "wifi_3"), and onSharedPreferenceChanged dispatches on these prefixes to refresh labels and copy
 * global options into static Profile fields. The static mSharedPreferences must be set before any
 * builder or the listener reads it.
 */
package sk.renvavia.profiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * The activity is also the change listener for its own screen's shared preferences; it registers
 * in onCreate and unregisters in onDestroy.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Should be set to your actual key for
    // ad unit ID from the AdMob web site.
    public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    private String TAG = "Preferences";
    /**
     * Holds the root adapter of the profile screen built most recently; each getProfileScreen call
     * overwrites it, so after the full tree is built it refers to the last profile in the list.
     */
    BaseAdapter userScreenListAdapter;

    /**
     * Static, so it is shared by every instance of this activity; onCreate reassigns it each time.
     */
    private static SharedPreferences mSharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before createPreferenceHierarchy or getProfileScreen, because both read stored
        // values through this field.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Intent intent = getIntent();
        // Profile is initialized before its mAppPurchase is logged and before the builders call
        // Profile.getProfiles, Profile.setPref or Profile.showAd.
        Profile.initialize(getApplicationContext());
        Log.d(TAG,"InApp:"+Profile.mAppPurchase.toString());

        // Without an "id" extra the id stays 0, which selects the full settings tree.
        int id=0;
        if (intent.hasExtra("id")) {
        	id=intent.getIntExtra("id",0);
        }
    	// An id of -1 is a refresh-only request: it applies the locale, flags Profile for refresh
    	// and closes without building or registering anything.
    	if (id==-1) {
        	Profile.setAppLocale(getApplicationContext());
            Profile.mRefresh=true;
        	finish();  //for refresh preferences
    	} else {
	        if (id==0) {
	            setPreferenceScreen(createPreferenceHierarchy());
	        } else {
            // A single profile screen uses the new_profile string as its fallback name and
            // ring-type index 1 as its default, and it may show an ad inside it.
            setPreferenceScreen(getProfileScreen(id, getResources().getString(R.string.new_profile),1, true));
	        }
	        // Registration comes after setPreferenceScreen, since before that call
	        // getPreferenceScreen has no screen to return.
	        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            if (Profile.showAd(getApplicationContext())) {
                addAdv();
            }
    	}
    }

 // Catch when the option menu will be shown
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Log.d(TAG,"onMenuOpened");
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Creates a banner AdView at full width and wraps it in a full-screen LinearLayout with bottom
     * gravity. addContentView places this layout over the preference list, so the banner sits at
     * the bottom of the window. The ad request is sent only after the view is attached.
     */
    protected void addAdv() {
        AdView adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
        adView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(adLayoutParams);
        // Create a layout to contain the view
        LinearLayout linearlayout = new LinearLayout(this);

        // Add the adView to it
        linearlayout.addView(adView);
        linearlayout.setGravity(Gravity.BOTTOM);
        ViewGroup.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(linearlayout, linearParams);
		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();
        adView.loadAd(request);


    }
    @Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
        // Profile.initialize runs again each time the activity returns to the foreground, not only
        // at creation.
        Profile.initialize(getApplicationContext());
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen can be null here because the id == -1 path finishes without ever setting one.
        PreferenceScreen pref=getPreferenceScreen();
        if (pref!=null) {
        	pref.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Builds the root screen in three categories: one nested screen per stored profile, language
     * settings with a translation-help mail link, and global options. An ad preference is appended
     * last when Profile.showAd allows it.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        {
            PreferenceCategory profiles = new PreferenceCategory(this);
            profiles.setTitle(R.string.profile_list);
            root.addPreference(profiles);

    	// Nested profile screens are built with bAd false, so inside the full tree an ad appears
    	// only at root level.
    	Profile.Base[] profile = Profile.getProfiles();
    	for (int i=0;i<profile.length;i++) {
	        profiles.addPreference(getProfileScreen(profile[i].id,profile[i].name,1,false));
    	}
        }

        {
            PreferenceCategory lngLoc = new PreferenceCategory(this);
            lngLoc.setTitle(R.string.lngLoc);
            root.addPreference(lngLoc);
            // Localization
            ListPreference localizationPref = new ListPreference(this);
            localizationPref.setKey("LOCALIZATION");
            // Language.init must run before getEntries and getValues supply the list's labels and
            // values.
            Language.init(getBaseContext());
            localizationPref.setEntries(Language.getEntries());
            localizationPref.setEntryValues(Language.getValues());
            localizationPref.setDialogTitle(R.string.Localization);
            localizationPref.setTitle(R.string.Localization);
            // This default matches the fallback that getLocalizationSummary uses when nothing is
            // stored yet.
            localizationPref.setDefaultValue("default");
            localizationPref.setSummary(getLocalizationSummary());
            // With ordering-as-added off, children that have no explicit order are sorted by title
            // rather than kept in insertion order.
            lngLoc.setOrderingAsAdded(false);
            lngLoc.addPreference(localizationPref);
            PreferenceScreen mailPref = getPreferenceManager().createPreferenceScreen(this);
            // The mail entry starts a send-to intent carrying a preset subject and body; the
            // new-task flag is added to the intent before it is attached to the preference.
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            mailIntent.setType("text/plain");
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help with translation");
            mailIntent.putExtra(Intent.EXTRA_TEXT, "Hello, I would help you with translation to this language:");
            mailIntent.setData(Uri.parse("mailto:translations@mail.example")); //email          
            mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mailPref.setIntent(mailIntent);
            mailPref.setTitle(R.string.help_translation);
            mailPref.setSummary(R.string.help_translation_sumary);
            mailPref.setKey("mail_translation");
            lngLoc.addPreference(mailPref);
            
        }
        {
            PreferenceCategory options = new PreferenceCategory(this);
            options.setTitle(R.string.options);
            root.addPreference(options);

            // Button style
            ListPreference buttonStylePref = new ListPreference(this);
            buttonStylePref.setEntries(R.array.button_styles);
            buttonStylePref.setEntryValues(R.array.button_styles_values);
            buttonStylePref.setDialogTitle(R.string.button_style);
            buttonStylePref.setTitle(R.string.button_style);
            buttonStylePref.setSummary(R.string.button_style_summary);
            // The stored default is the enum constant's toString form, which is the form
            // Profile.ButtonStyle.getByValue later parses in the listener.
            buttonStylePref.setDefaultValue(Profile.ButtonStyle.ICON_TEXT_PICONS.toString());
            buttonStylePref.setKey("button_style");
            options.addPreference(buttonStylePref);

            CheckBoxPreference transparentBackgroundPref = new CheckBoxPreference(this);
            transparentBackgroundPref.setKey("transparent_background");
            transparentBackgroundPref.setTitle(R.string.transparent_background_title);
            transparentBackgroundPref.setDefaultValue(true);
            transparentBackgroundPref.setSummary(R.string.transparent_background_summary);
            options.addPreference(transparentBackgroundPref);

            CheckBoxPreference statusBarPref = new CheckBoxPreference(this);
            statusBarPref.setKey("status_bar");
            statusBarPref.setTitle(R.string.status_bar_title);
            statusBarPref.setDefaultValue(true);
            statusBarPref.setSummary(R.string.status_bar_summary);
            options.addPreference(statusBarPref);

            CheckBoxPreference doubleShakePref = new CheckBoxPreference(this);
            doubleShakePref.setKey("double_shake");
            doubleShakePref.setTitle(R.string.double_shake_title);
            doubleShakePref.setDefaultValue(false);
            doubleShakePref.setSummary(R.string.double_shake_summary);
            // The option stays visible but cannot be toggled on devices where ShakeListener
            // reports that shake is not supported.
            doubleShakePref.setEnabled(ShakeListener.shakeSupported(this));
            options.addPreference(doubleShakePref);
            
            PreferenceScreen infoPref = getPreferenceManager().createPreferenceScreen(this);
            Intent intent = new Intent(this,InfoActivity.class);
            infoPref.setIntent(intent);
            infoPref.setKey("info_screen");
            infoPref.setTitle(R.string.info_title);
            infoPref.setSummary(R.string.info_summary);
            options.addPreference(infoPref);

            if (Profile.showAd(getApplicationContext())) {
                AdPreference adPref = new AdPreference(this);
                root.addPreference(adPref);
            }
        }       
        return root;
    }
    /**
     * Builds one profile's screen. Every key is suffixed with the id, which the listener later
     * strips off again. defaultName is used when no name is stored, defaultRingType is an index
     * into ring_type_values, and bAd allows an ad entry at the end.
     */
    private PreferenceScreen  getProfileScreen(final int id,final String defaultName,final int defaultRingType, boolean bAd) {
		// A missing or empty stored name both fall back to defaultName.
		String profileName = mSharedPreferences.getString("name_"+id,"");
		if (profileName.equals(""))  profileName=defaultName;

        PreferenceScreen profileScreen = getPreferenceManager().createPreferenceScreen(this);
        // This key lets the listener find the screen and retitle it when "name_"+id changes.
        profileScreen.setKey("profile_screen_"+id);
        profileScreen.setTitle(profileName);
        profileScreen.setSummary(R.string.profile_parameters);
        userScreenListAdapter=(BaseAdapter) profileScreen.getRootAdapter();

        EditTextPreference profileNamePref = new EditTextPreference(this);
        profileNamePref.setDialogTitle(R.string.profile_name);
        profileNamePref.setKey("name_"+id);
        profileNamePref.setTitle(profileName);
        profileNamePref.setSummary(R.string.edit_name);
        profileScreen.addPreference(profileNamePref);

        // Custom icon
        PreferenceScreen iconPref = getPreferenceManager().createPreferenceScreen(this);
        Intent selectIntent = new Intent(this,SelectIcon.class);
        // Each sub-settings activity learns which profile to edit through the PROFILE_ID extra.
        selectIntent.putExtra("PROFILE_ID", id);
        iconPref.setIntent(selectIntent);
        iconPref.setKey("icon_"+id);
        iconPref.setTitle(R.string.icon_title);
        iconPref.setSummary(R.string.icon_sumary);
        profileScreen.addPreference(iconPref);


        // Ring type
        ListPreference ringTypePref = new ListPreference(this);
        ringTypePref.setEntries(R.array.ring_type);
        ringTypePref.setEntryValues(R.array.ring_type_values);
        ringTypePref.setDialogTitle(R.string.ring_mode);
        ringTypePref.setKey("ring_type_"+id);
        ringTypePref.setSummary(R.string.ring_mode_sumary);
	    // A newly created ListPreference has no value, so the entry at defaultRingType is
	    // preselected.
	    if (ringTypePref.getValue()==null) ringTypePref.setValueIndex(defaultRingType);
        // ".." marks a missing value. The default is then looked up by index and written back
        // through Profile.setPref, so the stored value and the title agree. For example, with
        // defaultRingType 1 the second entry of ring_type_values is stored.
        String ringValue=mSharedPreferences.getString("ring_type_"+id, "..");
        if (ringValue.equals("..")) {
        	ringValue=getResources().getTextArray(R.array.ring_type_values)[defaultRingType].toString();
            Profile.setPref("ring_type_"+id, ringValue);
        }
    	Profile.RingType ringType=Profile.RingType.getByValue(ringValue);

	    // The title indexes the ring_type labels by the enum ordinal, so that array must list
	    // labels in the same order as Profile.RingType.
	    String ringTitle = getString(R.string.ring_mode)+": "+getResources().getTextArray(R.array.ring_type)[ringType.ordinal()].toString();
        ringTypePref.setTitle(ringTitle);
        profileScreen.addPreference(ringTypePref);

        // Ring tone
        PreferenceScreen ringTonePref = getPreferenceManager().createPreferenceScreen(this);
        Intent ringToneIntent = new Intent(this,SetRingtone.class);
        ringToneIntent.putExtra("PROFILE_ID", id);
        ringTonePref.setIntent(ringToneIntent);
        ringTonePref.setKey("ringtone_"+id);
        ringTonePref.setTitle(R.string.ring_tone);
        Uri ringtoneUri;
        // BEEP_ONCE always shows the shared beep sound; every other type shows the ringtone stored
        // for this profile.
        if (ringType==Profile.RingType.BEEP_ONCE) {
        	ringtoneUri= SetRingtone.getBeepOnceUri(getBaseContext());
        } else {
        	ringtoneUri= SetRingtone.getRingtoneUri(getBaseContext(), id);
        }
   		// The summary is set only when both a URI and a Ringtone resolve; otherwise no summary is
   		// given.
   		if (ringtoneUri!=null) {
    		Ringtone rt=RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
    		if (rt!=null) {
            String name = rt.getTitle(getApplicationContext());
            ringTonePref.setSummary(getString(R.string.ring_tone_sumary)+" "+name);
    		}
   		}
        profileScreen.addPreference(ringTonePref);

     // Increasing Ring
        PreferenceScreen incRingPref = getPreferenceManager().createPreferenceScreen(this);
        Intent incRingIntent = new Intent(this,IncreasingRingSettings.class);
        incRingIntent.putExtra("PROFILE_ID", id);
        incRingPref.setIntent(incRingIntent);
        incRingPref.setKey("inc_ring_screen_"+id);
        incRingPref.setTitle(R.string.increasing_ring_title);
        incRingPref.setSummary(R.string.increasing_ring_summary);
        // Increasing-ring settings are enabled only for the INCREASING type; the listener toggles
        // this again when the ring type changes.
        incRingPref.setEnabled(ringType==Profile.RingType.INCREASING);
        profileScreen.addPreference(incRingPref);


        // Volume
        PreferenceScreen volumePref = getPreferenceManager().createPreferenceScreen(this);
        Intent volumeIntent = new Intent(this,VolumeSettings.class);
        volumeIntent.putExtra("PROFILE_ID", id);
        // The volume screen is told whether ring volume applies; it is false only for SILENT.
        volumeIntent.putExtra("enable_ring",ringType!=Profile.RingType.SILENT);
        volumePref.setIntent(volumeIntent);
        volumePref.setKey("volume_screen_"+id);
        volumePref.setTitle(R.string.volume_title);
        volumePref.setSummary(R.string.volume_summary);
        profileScreen.addPreference(volumePref);

        // Brightness
        PreferenceScreen brightnessPref = getPreferenceManager().createPreferenceScreen(this);
        Intent brIntent = new Intent(this,BrightnessSettings.class);
        brIntent.putExtra("PROFILE_ID", id);
        brightnessPref.setIntent(brIntent);
        brightnessPref.setKey("brightness_"+id);
        brightnessPref.setTitle(R.string.display_brightness);
        // -1 is used when no brightness is stored, which setBrightnessSummary shows as "no
        // change".
        int bright=mSharedPreferences.getInt("brightness_"+id,-1);
        setBrightnessSummary(brightnessPref, "brightness_"+id,bright);
        profileScreen.addPreference(brightnessPref);
        
        // Vibration
        CheckBoxPreference vibrationPref = new CheckBoxPreference(this);
        vibrationPref.setKey("vibration_"+id);
        vibrationPref.setTitle(R.string.vibration);
        vibrationPref.setDefaultValue(true);
        vibrationPref.setSummary(R.string.vibration_summary);
        profileScreen.addPreference(vibrationPref);
        
        // Each switch has its own default state. Flight mode defaults to OFF and the rest default
        // to NO_CHANGE; mobile data is enabled only on API level 8 or higher.
        profileScreen.addPreference(getSwitchPref("flightmode_"+id,R.string.flightmode, true, Profile.Switch.OFF));
        profileScreen.addPreference(getSwitchPref("bluetooth_"+id,R.string.bluetooth, true, Profile.Switch.NO_CHANGE));
        profileScreen.addPreference(getSwitchPref("wifi_"+id,R.string.wifi, true, Profile.Switch.NO_CHANGE));
        profileScreen.addPreference(getSwitchPref("mobile_data_"+id,R.string.mobile_data, android.os.Build.VERSION.SDK_INT>=8, Profile.Switch.NO_CHANGE));
        profileScreen.addPreference(getSwitchPref("rotate_"+id,R.string.rotate, true, Profile.Switch.NO_CHANGE));
        // The GPS switch is added only on API level 10 or lower; on newer releases the screen has
        // no gps_ entry.
        if (android.os.Build.VERSION.SDK_INT<=10) {
        profileScreen.addPreference(getSwitchPref("gps_"+id,R.string.use_gps, true, Profile.Switch.NO_CHANGE));
        }

        // Hang up
        ListPreference hangUpPref = new ListPreference(this);
        hangUpPref.setEntries(R.array.hang_up);
        hangUpPref.setEntryValues(R.array.hang_up_values);
        hangUpPref.setDialogTitle(R.string.HangUp);
        hangUpPref.setTitle(R.string.HangUp);
        hangUpPref.setDefaultValue("-1");
        hangUpPref.setKey("hang_up_"+id);
	    // A missing value reads as "-1", the same as the default. A stored value that is not among
	    // hang_up_values gives index -1, which is mapped to 0, so the first label is shown.
	    int idxValue = hangUpPref.findIndexOfValue(mSharedPreferences.getString("hang_up_"+id,"-1"));
	    if (idxValue==-1) idxValue=0;
	    // The summary joins the HangUp_summary text, the switch_summary prefix and the label of
	    // the selected entry.
	    String hangUpSummary = getString(R.string.HangUp_summary)+""+getString(R.string.switch_summary)+" "+getResources().getTextArray(R.array.hang_up)[idxValue].toString();
        hangUpPref.setSummary(hangUpSummary);
        profileScreen.addPreference(hangUpPref);
        
        // Send sms
        PreferenceScreen sendSmsPref = getPreferenceManager().createPreferenceScreen(this);
        Intent smsIntent = new Intent(this,SendSmsSettings.class);
        smsIntent.putExtra("PROFILE_ID", id);
        sendSmsPref.setIntent(smsIntent);
        sendSmsPref.setKey("send_sms_dlg_"+id);
        sendSmsPref.setTitle(R.string.send_sms_title);
        sendSmsPref.setSummary(R.string.send_sms_summary);
        profileScreen.addPreference(sendSmsPref);

        // Open timer
        CheckBoxPreference openTimerPref = new CheckBoxPreference(this);
        openTimerPref.setKey("open_timer_"+id);
        openTimerPref.setTitle(R.string.open_timer_title);
        openTimerPref.setDefaultValue(false);
        openTimerPref.setSummary(R.string.open_timer_summary);
        profileScreen.addPreference(openTimerPref);
        
        // The ad is added only when the caller asked for it and Profile.showAd also allows it.
        if (bAd && Profile.showAd(getApplicationContext())) {
            AdPreference adPref = new AdPreference(this);
            profileScreen.addPreference(adPref);
        }
        return profileScreen;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Profile.mRefresh=true;
        Log.i(TAG, "key"+key);

        if (key.startsWith("name_")) {
            // Strips the five-character "name_" prefix to get the id, so "name_3" maps to
            // "profile_screen_3".
            String screenKey = "profile_screen_"+key.substring(5); //name_
	        String profName=sharedPreferences.getString(key,"...");
	    	EditTextPreference profileNamePref=(EditTextPreference) findPreference(key);
	    	PreferenceScreen profileScreen=(PreferenceScreen) findPreference(screenKey);
	        profileNamePref.setTitle(profName);
	        // Invalidating the list makes it redraw with the new title.
	        getListView().invalidate();
			profileScreen.setTitle(profName);
		} else if (key.startsWith("ring_type_")) {
            // Strips the ten-character "ring_type_" prefix, so "ring_type_3" gives id "3" for the
            // related keys.
            String id=key.substring(10);
   	        String ringValue=mSharedPreferences.getString(key, Profile.RingType.NORMAL.toString());
   	        Profile.RingType ringType=Profile.RingType.getByValue(ringValue);
   	        
   	        String ringTitle = getString(R.string.ring_mode)+": "+getResources().getTextArray(R.array.ring_type)[Profile.RingType.getByValue(ringValue).ordinal()].toString();
            ListPreference ringTypePref=(ListPreference) findPreference(key);
            ringTypePref.setTitle(ringTitle);

            // Re-applies the same enabling rule that getProfileScreen uses for the increasing-ring
            // entry.
            String incScreenKey = "inc_ring_screen_"+id; 
            PreferenceScreen incRingPref=(PreferenceScreen) findPreference(incScreenKey);
            incRingPref.setEnabled(ringType==Profile.RingType.INCREASING);
        	// Only BEEP_ONCE changes the displayed ringtone here; the other types keep the
        	// summary, which is refreshed separately when the "ringtone_" key changes.
        	if (ringType==Profile.RingType.BEEP_ONCE) {
            	Uri ringtoneUri= SetRingtone.getBeepOnceUri(getBaseContext());
            	PreferenceScreen ringTonePref =(PreferenceScreen) findPreference("ringtone_"+id);
        		Ringtone rt=RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        		if (rt!=null) {
    	            String name = rt.getTitle(getApplicationContext());
    	            ringTonePref.setSummary(getString(R.string.ring_tone_sumary)+" "+name);
        		}
        	}
		} else if (key.startsWith("ringtone_")) {
            PreferenceScreen ringTonePref =(PreferenceScreen) findPreference(key);
            // Drops the nine-character "ringtone_" prefix and parses the rest as the profile id,
            // so "ringtone_3" gives 3.
            int id=Integer.valueOf(key.substring(9));
        	Uri ringtoneUri= SetRingtone.getRingtoneUri(getBaseContext(), id);
    		Ringtone rt=RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
    		if (rt!=null) {
	            String name = rt.getTitle(getApplicationContext());
	            ringTonePref.setSummary(getString(R.string.ring_tone_sumary)+" "+name);
    		}
        } else if (key.startsWith("hang_up_")) {
	    	ListPreference hangUpPref=(ListPreference) findPreference(key);
		    // Reads the current value from the preference itself; as in getProfileScreen, a value
		    // that is not found falls back to the first label.
		    int idxValue = hangUpPref.findIndexOfValue(hangUpPref.getValue());
		    if (idxValue==-1) idxValue=0;
		    String hangUpSummary = getString(R.string.HangUp_summary)+""+getString(R.string.switch_summary)+" "+getResources().getTextArray(R.array.hang_up)[idxValue].toString();
	        hangUpPref.setSummary(hangUpSummary);
		} else if (key.equals("button_style")) {
        	// Global options are copied into static Profile fields here so the rest of the app
        	// reads them without consulting preferences again.
        	Profile.mButtonStyle=Profile.ButtonStyle.getByValue(sharedPreferences.getString("button_style","ICON"));
		} else if (key.equals("status_bar")) {
        	Profile.mStatusBar=sharedPreferences.getBoolean("status_bar", true);  
        	// Status-bar and transparency changes both call Profile.setNotification after updating
        	// their field.
        	Profile.setNotification();
        } else if (key.equals("transparent_background")) {
        	Profile.mTransparentBkg=sharedPreferences.getBoolean("transparent_background", true); 
        	Profile.setNotification();
		} else if (key.equals("double_shake")) {
        	Profile.mDoubleShake=sharedPreferences.getBoolean("double_shake", true);
        } else if (key.startsWith("open_timer_")) {
        	Profile.mButtonStyle=Profile.ButtonStyle.getByValue(sharedPreferences.getString("button_style","ICON"));
        } else if (key.startsWith("brightness_")) {
        	// Passing null makes setBrightnessSummary look the preference up by its key.
        	setBrightnessSummary(null, key,sharedPreferences.getInt(key, -1));
        } else if (key.startsWith("flightmode_")) {
			// Each switch key refreshes its summary from the stored string; an empty default goes
			// straight to Profile.Switch.getByValue.
			setSwitchSummary((ListPreference) findPreference(key),mSharedPreferences.getString(key,""));
        } else if (key.startsWith("bluetooth_")) {
			setSwitchSummary((ListPreference) findPreference(key),mSharedPreferences.getString(key,""));
        } else if (key.startsWith("mobile_data_")) {
			setSwitchSummary((ListPreference) findPreference(key),mSharedPreferences.getString(key,""));
        } else if (key.startsWith("wifi_")) {
			setSwitchSummary((ListPreference) findPreference(key),mSharedPreferences.getString(key,""));
        } else if (key.startsWith("rotate_")) {
			setSwitchSummary((ListPreference) findPreference(key),mSharedPreferences.getString(key,""));
        } else if (key.startsWith("gps_")) {
			setSwitchSummary((ListPreference) findPreference(key),mSharedPreferences.getString(key,""));
        } else if (key.equals("LOCALIZATION")) {       	
        	// A locale change updates the summary and applies the locale. The activity then
        	// restarts with a fresh intent that has no "id" extra, so the full tree is rebuilt in
        	// the new language.
        	ListPreference locPref=(ListPreference) findPreference(key);
        	locPref.setSummary(getLocalizationSummary());
            getListView().invalidate();
        	Profile.setAppLocale(getApplicationContext());
	        // Restart the activity so the new locale is applied
	        Intent rIntent = new Intent(this, getClass());
	        finish();
	        startActivity(rIntent);
        }
    }

    /**
     * Maps a stored brightness to a summary: -2 gives "auto", -1 gives "no change", and any other
     * value is shown as a percentage, so 40 becomes "40%". A null preference is looked up by key,
     * and nothing happens if it is still not found.
     */
    private void setBrightnessSummary(PreferenceScreen brightnessPref,String key, int bright) {
       	if (brightnessPref==null) brightnessPref=(PreferenceScreen) findPreference(key);
        if (brightnessPref!=null) {
	        switch (bright) {
	        case -2: brightnessPref.setSummary(R.string.auto); break;
	        case -1: brightnessPref.setSummary(R.string.no_change); break;
	        default: brightnessPref.setSummary(bright+"%"); break;
	        }
        }
    }
    private void setSwitchSummary(ListPreference listPref,String sValue) {
    	// A null value is treated as NO_CHANGE. The ordinal indexes switch_items, so that array
    	// must follow the order of Profile.Switch.
    	Profile.Switch val=Profile.Switch.getByValue(sValue==null ? Profile.Switch.NO_CHANGE.toString() : sValue);
	    final String summary=getResources().getString(R.string.switch_summary)+" "+getResources().getTextArray(R.array.switch_items)[val.ordinal()].toString();
    	listPref.setSummary(summary);
    }
    /**
     * Builds a switch list with the shared switch_items and switch_values arrays. It reads the
     * stored value with ".." as the missing-value marker, shows the default when nothing usable is
     * stored and sets whether the entry can be changed.
     */
    private ListPreference getSwitchPref(final String key,final int title, boolean enabled, Profile.Switch value) {
        ListPreference listPref = new ListPreference(this);
        listPref.setEntries(R.array.switch_items);
        listPref.setEntryValues(R.array.switch_values);
        listPref.setDialogTitle(title);
        listPref.setKey(key);
        listPref.setTitle(title);
        String val;
		try {
			val = mSharedPreferences.getString(key,"..");
		} catch (Exception e) { // stored value is unreadable, reset it to the default
			Profile.setPref(key, value.toString());
			val="..";
		}
   		if (val.equals("..")) {
   			// The default is selected by ordinal, so switch_values must list values in
   			// Profile.Switch order.
   			listPref.setValueIndex(value.ordinal());
   			val=value.toString();
   		}
   		setSwitchSummary(listPref,val);
        listPref.setEnabled(enabled);
        return listPref;
    }
    /**
     * Finds the stored code in localization_values and returns the name at the same index in
     * localizations_names, so both arrays must stay aligned; an unknown code gives an empty
     * string.
     */
    private String getLocalizationSummary() {
    	String val=mSharedPreferences.getString("LOCALIZATION","default");
       	CharSequence[] lngs=getResources().getTextArray(R.array.localization_values);
    	for (int i=0;i<lngs.length;i++) {
    		if (lngs[i].equals(val)) {
    			return getResources().getTextArray(R.array.localizations_names)[i].toString();
    		}
    	}
    	return "";
    }

}
