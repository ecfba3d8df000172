/*
 * Edits one profile's screen brightness setting, stored as an int under brightness_ plus the
 * profile id in the default shared preferences: -1 means no change, -2 automatic, and 0 to 100 a
 * percentage. onCreate reads the profile id, wires the seek bar and preset buttons, and records
 * the system brightness mode and level, and onResume then loads the stored value. Every control
 * funnels through setViewsByValue, which checks the radios and previews the level on this window.
 * Only ok_pressed saves; while editing, the system mode may be switched to manual, and onPause
 * switches it back when it was automatic at start.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * This class is activity which handle the changing screen brightness according
 * profile
 */
public class BrightnessSettings extends Activity {
    protected static final String TAG = "BrightnessSettings";

    private SeekBar mSeek;
    private TextView mValue;
    private ImageView mIcon;
    private RadioButton mRb_NoChange, mRb_Auto, mRb_Value;
    private int mProfileId;
    /**
     * Current choice in the stored encoding: -1 for no change, -2 for automatic, otherwise a
     * percentage that is also the seek bar progress.
     */
    private int mBrightnessValue;
    private String mKey;
    private SharedPreferences mSharedPreferences;
    private Window mWindow;
    /**
     * System brightness mode and raw level, read once by getPrevState; if a read fails, the
     * remaining field keeps its default of 0.
     */
    private int mPrevMode;
    private int mPrevValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dims whatever lies behind this window to half strength, so this screen stands out over
        // the previous activity.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.brightness_settings);

        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("PROFILE_ID")) {
            finish();
        }

        mProfileId = intent.getIntExtra("PROFILE_ID", 1);
        // Per-profile preference key, e.g. profile 3 reads and writes brightness_3.
        mKey = "brightness_" + mProfileId;

        mWindow = this.getWindow();
        mRb_NoChange = (RadioButton) findViewById(R.id.rb_no_change);
        mRb_Auto = (RadioButton) findViewById(R.id.rb_auto);
        mRb_Value = (RadioButton) findViewById(R.id.rb_value);
        mSeek = (SeekBar) findViewById(R.id.seek_brightness);
        mValue = (TextView) findViewById(R.id.brightness_value);
        mIcon = (ImageView) findViewById(R.id.brightness_icon);

        try {
            mIcon.setImageBitmap(Profile.getBitmapFromAsset(
                    getApplicationContext(),
                    Profile.getProfile(mProfileId).icon));
        } catch (Exception e) {
            // IGNORE - the icon is optional
        }

        mSeek.setOnSeekBarChangeListener(seekListener);
        findViewById(R.id.bright_0).setOnClickListener(percentClick);
        findViewById(R.id.bright_25).setOnClickListener(percentClick);
        findViewById(R.id.bright_50).setOnClickListener(percentClick);
        findViewById(R.id.bright_75).setOnClickListener(percentClick);
        findViewById(R.id.bright_100).setOnClickListener(percentClick);
        
        // Runs before onResume, so mPrevMode and mPrevValue are set by the time setViewsByValue
        // first reads them.
        getPrevState();
    }

    /**
     * Changes brightness only for this window, not the system setting; screenBrightness is a
     * fraction, so 50 percent becomes 0.5f and 100 becomes 1.0f.
     */
    private void setScreenBrigthness(int bright) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = bright * 0.01f;
        getWindow().setAttributes(lp);

        Log.d(TAG, "Screen to:" + bright);
    }

    @Override
    protected void onResume() {
        // Reloads the stored value on every resume, so unsaved edits are replaced, and a profile
        // with no key yet starts on no change (-1).
        super.onResume();

        // Set views by settings
        mBrightnessValue = mSharedPreferences.getInt(mKey, -1);
        Log.d(TAG, "Read Value: " + mBrightnessValue);
        setViewsByValue();
    }

    @Override
    protected void onPause() {
        // Returns the system to automatic mode when that was the mode read at start, undoing the
        // manual switch made by the preset buttons or the seek bar.
        if(mPrevMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
            Log.d(TAG, "Set Mode Automatic");
            Settings.System.putInt(getContentResolver(), 
                    Settings.System.SCREEN_BRIGHTNESS_MODE, 
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
        super.onPause();
    }
    private void getPrevState(){
        // Settings.System.getInt without a default throws when the setting is missing; the catch
        // leaves the fields at their current values.
        try{
            mPrevMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            mPrevValue = Settings.System.getInt(getContentResolver(), 
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            //Nothing to do
        }
    }
    /**
     * Maps the clicked radio to the stored encoding; picking a value starts from the system level
     * in percent, e.g. 128 / 2.55 = 50.19, truncated to 50.
     */
    public void radioOnClick(View v) {
        switch (v.getId()) {
        case R.id.rb_no_change:
            mBrightnessValue = -1;
            break;
        case R.id.rb_auto:
            mBrightnessValue = -2;
            break;
        case R.id.rb_value:
            mBrightnessValue = (int) (mPrevValue / 2.55);
            break;
        default:
            break;
        }
        setViewsByValue();
    }

    /**
     * Single refresh point for the radios, seek bar, label and preview; the three radio tests are
     * disjoint, so at most one ends up checked.
     */
    private void setViewsByValue() {
        mRb_NoChange.setChecked(mBrightnessValue == -1);
        mRb_Auto.setChecked(mBrightnessValue == -2);
        mRb_Value.setChecked(mBrightnessValue >= 0);
        Log.d(TAG, "setViewByValue:" + mBrightnessValue);
        if (mBrightnessValue >= 0) {
            mSeek.setProgress(mBrightnessValue);
            mValue.setText(mBrightnessValue + "%");
            setScreenBrigthness(mBrightnessValue);
        } else {
            // Show the system brightness (0-255) as percent
            int progress = (int) (mPrevValue / 2.55);
            mSeek.setProgress(progress);
            mValue.setText(progress + "%");
            setScreenBrigthness(progress);
            // No change and automatic both preview the system level and write back the mode read
            // at start, undoing any earlier switch to manual.
            Settings.System.putInt(getContentResolver(), 
                    Settings.System.SCREEN_BRIGHTNESS_MODE, mPrevMode);
        }
    }

    /**
     * Preset buttons store fixed percentages, with the 0% button storing 10. Because
     * setViewsByValue leaves the system mode alone for a percentage, manual mode is forced here
     * when the system was automatic.
     */
    View.OnClickListener percentClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.bright_0: // TODO 0 and 1 are different - try to find way
                                // how?
                mBrightnessValue = 10;
                break;
            case R.id.bright_25:
                mBrightnessValue = 25;
                break;
            case R.id.bright_50:
                mBrightnessValue = 50;
                break;
            case R.id.bright_75:
                mBrightnessValue = 75;
                break;
            case R.id.bright_100:
                mBrightnessValue = 100;
                break;
            default:
                break;
            }
            setViewsByValue();
            if(mPrevMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                Settings.System.putInt(getContentResolver(), 
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        }
    };

    /**
     * Dragging updates the label and preview live but not the radios; release calls
     * setViewsByValue, which checks the value radio. A touch first forces manual mode if the
     * system was automatic.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            setViewsByValue();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(mPrevMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                Settings.System.putInt(getContentResolver(), 
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (fromUser) {
                // Progress 0 is stored as 1, so dragging fully left saves 1 percent rather than 0.
                if (progress == 0)
                    progress = 1;
                mBrightnessValue = progress;
                mValue.setText(progress + "%");
                setScreenBrigthness(progress);
            }
        }
    };

    public void ok_pressed(View view) {
        // Only this path saves; commit writes synchronously before the activity finishes.
        mSharedPreferences.edit().putInt(mKey, mBrightnessValue).commit();
        finish();
    }

    public void cancel_pressed(View view) {
        // Leaves the stored value untouched; the preview brightness applied only to this window.
        finish();
    }
}
