/*
 * Edits three per-profile values for the increasing ring (start volume, end volume and step delay
 * in seconds), kept in the default shared preferences under inc_ring_start_, inc_ring_end_ and
 * inc_ring_delay_ plus the profile id, with defaults 2, 7 and 2. onResume loads them into the seek
 * bars and labels, the shared listener copies user moves into the fields through setSeekValue, and
 * ok_pressed writes them back. Touching the start or end bar previews the profile's ringtone at
 * that ring volume through playRingTone, and releasing the bar stops the preview.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class IncreasingRingSettings extends Activity{
    protected static final String TAG = "IncreasingRingSettings";
    
    /**
     * Negative command codes for playRingTone, kept apart from volumes, which are never below 0.
     */
    private static final int PLAY_START = -1;
    private static final int PLAY_STOP = -2;
    private static int mProfileId;
    private SeekBar mSeekStart, mSeekEnd, mSeekDelay;
    private TextView mTextStart, mTextEnd, mTextDelay;
    private ImageView mIcon;
    private static SharedPreferences mSharedPreferences;
    private static AudioManager mAmanager;
    private static Ringtone mRing;
    
    /**
     * Static, so these values are shared by every instance of this activity, along with the other
     * static fields.
     */
    private static int mValStart,mValEnd,mValDelay;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getAttributes().dimAmount = 0.5f; 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.inc_ring_settings);
        
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        mAmanager = (AudioManager) getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("PROFILE_ID")) {
            finish();
        }

        mProfileId = intent.getIntExtra("PROFILE_ID", 1);
        
        mSeekStart = (SeekBar)findViewById(R.id.seek_start);
        mSeekEnd = (SeekBar)findViewById(R.id.seek_end);
        mSeekDelay = (SeekBar)findViewById(R.id.seek_delay);
        
        // Start and end bars span the ring stream's volume range; the delay bar spans 0 to 10
        // seconds.
        mSeekStart.setMax(mAmanager.getStreamMaxVolume(AudioManager.STREAM_RING));
        mSeekEnd.setMax(mAmanager.getStreamMaxVolume(AudioManager.STREAM_RING));
        mSeekDelay.setMax(10);

        mSeekStart.setOnSeekBarChangeListener(seekListener);
        mSeekEnd.setOnSeekBarChangeListener(seekListener);
        mSeekDelay.setOnSeekBarChangeListener(seekListener);
        
        mTextStart = (TextView)findViewById(R.id.incr_text_start);
        mTextEnd = (TextView)findViewById(R.id.incr_text_end);
        mTextDelay = (TextView)findViewById(R.id.incr_text_delay);
        
        mIcon = (ImageView)findViewById(R.id.incring_icon);
        try {
            mIcon.setImageBitmap(Profile.getBitmapFromAsset(
                    getApplicationContext(),
                    Profile.getProfile(mProfileId).icon));
        } catch (Exception e) {
            //Ignore
        }
    }

    @Override
    protected void onResume() {
        // Reloads the stored values on each resume, replacing unsaved moves; the setProgress calls
        // below reach onProgressChanged with fromUser false, which ignores them.
        mValStart = mSharedPreferences.getInt("inc_ring_start_" + mProfileId, 2);
        mValEnd = mSharedPreferences.getInt("inc_ring_end_" + mProfileId, 7);
        mValDelay = mSharedPreferences.getInt("inc_ring_delay_" + mProfileId, 2);
        
        mTextStart.setText("" + mValStart);
        mSeekStart.setProgress(mValStart);
        
        mTextEnd.setText("" + mValEnd);
        mSeekEnd.setProgress(mValEnd);
        
        mTextDelay.setText("" + mValDelay);
        mSeekDelay.setProgress(mValDelay);
        
        // Previews use the profile's ringtone, reloaded on each resume; if it cannot be loaded,
        // previews stay silent.
        mRing = RingtoneManager.getRingtone(getApplicationContext(),
                SetRingtone.getRingtoneUri(getApplicationContext(), mProfileId));
        
        super.onResume();
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int seekId = seekBar.getId();
            // The non-short-circuit | evaluates both comparisons and gives the same result as ||
            // here; releasing start or end stops the preview, but releasing delay does not.
            if ((seekId == R.id.seek_start) | (seekId == R.id.seek_end)){
                playRingTone(PLAY_STOP);
            }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            int seekId = seekBar.getId();
            // Sets the ring volume to the bar's current value, which starts playback if it is
            // stopped, then calls play again.
            if(seekId == R.id.seek_start){
                playRingTone(mValStart);
                playRingTone(PLAY_START);
            }
            else if(seekId == R.id.seek_end){
                 playRingTone(mValEnd);
                 playRingTone(PLAY_START);
            }
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves count; each one stores the value and, for start or end, replays the
            // ringtone at that volume.
            if(fromUser){
                int seekId = seekBar.getId();
                setSeekValue(seekId,progress);
                if ((seekId == R.id.seek_start) | (seekId == R.id.seek_end)){
                    playRingTone(progress);
                }
            }
        }
    };
    
    /**
     * Non-negative values set the system ring volume, which stays in effect after this screen
     * closes, and start the preview if it is idle; nothing happens without a loaded ringtone.
     */
    private void playRingTone(int value){
        if (mRing != null){
            if (value == PLAY_START){
                mRing.play();
            }
            else if (value == PLAY_STOP){
                mRing.stop();
            }
            else {
                mAmanager.setStreamVolume(AudioManager.STREAM_RING, value, 0);
                if (!mRing.isPlaying())
                    mRing.play();
            }
        }
    
    }
    /**
     * Updates the field and the label for the given bar; unknown ids are ignored.
     */
    private void setSeekValue(int seekId, int value){
        switch (seekId) {
        case R.id.seek_start:
            mValStart = value;
            mTextStart.setText(""+value);
            break;
        case R.id.seek_end:
            mValEnd = value;
            mTextEnd.setText(""+value);
            break;
        case R.id.seek_delay:
            mValDelay = value;
            mTextDelay.setText(""+value);
            break;
        default:
            break;
        }
    }
    
    /**
     * Only this path saves, using three separate synchronous commits, one per key.
     */
    public void ok_pressed(View view){
        mSharedPreferences.edit().putInt("inc_ring_start_" + mProfileId , mValStart).commit();
        mSharedPreferences.edit().putInt("inc_ring_end_" + mProfileId , mValEnd).commit();
        mSharedPreferences.edit().putInt("inc_ring_delay_" + mProfileId , mValDelay).commit();
        finish();
    }
    public void cancel_pressed(View view){
        // Discards unsaved values; ring volume changed by previews is not restored.
        finish();
    }
}
