/*
 * Each start reloads the profile settings, reads the call state from TelephonyManager and
 * dispatches to incomingCall, calling or missedCall, each of which applies the current profile's
 * ring type through setRingMode. Values that must outlive a single start sit in static fields: the
 * caller's number, the saved default ringtone, the previous state, the mute flag and the shake
 * listener. While the phone rings, the service may install the profile's ringtone, ramp the ring
 * volume on a background thread, arm a double-shake mute or end the call after a delay. Leaving
 * ringing restores the default ringtone, and ringing followed by idle may open SendSmsActivity for
 * the caller.
 */
package sk.renvavia.profiler;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

/**
 * This is Service Class which handle changing profile by incoming call, sending
 * sms, hanging up and increasing ring tone
 */
public class CallService extends Service {
    private static String TAG = "CallService";

    private TelephonyManager mTelManager;
    private AudioManager mAmanager;
    /**
     * Hidden telephony interface fetched by reflection in init; rejectCall calls endCall on it.
     */
    private static ITelephony mTelService;
    private static ShakeListener mShaker;
    /**
     * Static, so it survives the separate starts made for each state.
     */
    private static String mPhoneNumber;
    /**
     * User's actual default ringtone, saved before a profile ringtone replaces it; non-null means
     * a restore is still due.
     */
    private static Uri mDefaultRingtoneUri;
    /**
     * Set by a double shake to stop the volume ramp; cleared when the call is answered or ends.
     */
    private static boolean bMutedCall = false;
    /**
     * State from the previous start; idle following ringing marks a call that ended without being
     * answered.
     */
    private static int mPrevState = TelephonyManager.CALL_STATE_IDLE;
    private static int mPrevVolume = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStart Called");
        // Runs on every start, so the profile fields and system services are ready before the call
        // state is read.
        init();
        int state = mTelManager.getCallState();

        // A null intent is possible when the system restarts this service after killing it.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Only ringing carries the caller's number; idle and off-hook keep it for missedCall.
            if (bundle != null && state == TelephonyManager.CALL_STATE_RINGING) {
                mPhoneNumber = bundle.getString("incoming_number");
                Log.i(TAG, "Incoming call: " + mPhoneNumber);
            }
        }

        Context ctx = getApplicationContext();

        switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
            // call end or missed call
            missedCall(ctx, state);
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            // calling
            calling(ctx, state);
            break;
        case TelephonyManager.CALL_STATE_RINGING:
            // incoming call
            incomingCall(ctx, state);
            break;
        default:
            break;
        }

        // Saved only after dispatch, so missedCall can still compare against the state of the
        // previous start.
        mPrevState = state;
        
        if(mPrevVolume >= 0){
            mAmanager.setStreamVolume(AudioManager.STREAM_MUSIC,mPrevVolume,0);
        }
        Log.i(TAG, "onStart finished");
        return CallService.START_STICKY_COMPATIBILITY;
    }

    /**
     * Incoming case
     */
    private void incomingCall(Context ctx, int state) {
        Log.i(TAG, "Incoming call: " + mPhoneNumber);

        // Arms the double-shake mute when the profile enables it; a failure to create the listener
        // is only logged, and the call rings as usual.
        if (Profile.mDoubleShake) {
            try {
                mShaker = new ShakeListener(getApplicationContext());
                mShaker.setOnShakeListener(mShakeListener);
            } catch (Exception e) {
                Log.e(TAG, "Init Double Shake Error: " + e);
            }
        }

        // Ring mode is applied before the hang-up thread starts, so the ringtone and volume are in
        // place during the delay.
        setRingMode(ctx, state);

        // Hangup if needed
        rejectCall();
    }

    /**
     * Missed call
     */
    private void missedCall(Context ctx, int state) {
        Log.i(TAG, "missed call: " + mPhoneNumber);

        // Any earlier shake listener is paused once the phone stops ringing.
        if (mShaker != null)
            mShaker.pause();

        setRingMode(ctx, state);
        // Every transition to idle passes here, including the end of an answered call; only idle
        // that follows ringing offers the SMS reply.
        if (mPrevState == TelephonyManager.CALL_STATE_RINGING) {
            showSmsActivity();
        }

        bMutedCall = false;
    }

    /**
     * calling case
     */
    private void calling(Context ctx, int state) {
        Log.i(TAG, "Start calling: " + mPhoneNumber);

        if (mShaker != null)
            mShaker.pause();

        setRingMode(ctx, state);

        bMutedCall = false;
    }

    private void setRingMode(Context ctx, int state) {
        Log.i(TAG, "switch ring mode");
        
        // While ringing, if both the profile's ring path and the ringtone resolved for the current
        // profile differ from the system default ringtone URI, the user's actual default is saved
        // and the profile ringtone is installed. The swap is skipped when RingtoneManager cannot
        // load that ringtone.
        if(state == TelephonyManager.CALL_STATE_RINGING 
                && !Profile.mRingPath.equals(
                        Settings.System.DEFAULT_RINGTONE_URI.toString())
                && !SetRingtone.getRingtoneUri(ctx, Profile.mCurrentProfile).
                    toString().equals(Settings.System.DEFAULT_RINGTONE_URI.toString())){
            mDefaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                    ctx,RingtoneManager.TYPE_RINGTONE);
            Uri uri = SetRingtone.getRingtoneUri(ctx, Profile.mCurrentProfile);
            Ringtone rt = RingtoneManager.getRingtone(ctx,uri);
            if(rt != null)
                RingtoneManager.setActualDefaultRingtoneUri(ctx, 
                            RingtoneManager.TYPE_RINGTONE, uri);
            
        }
        
        // Any state other than ringing restores the saved default once and clears it, so later
        // idle or off-hook starts skip this step.
        if( state != TelephonyManager.CALL_STATE_RINGING && 
                mDefaultRingtoneUri != null ){
            RingtoneManager.setActualDefaultRingtoneUri(ctx, 
                    RingtoneManager.TYPE_RINGTONE,mDefaultRingtoneUri);
            mDefaultRingtoneUri = null;
        }
            
        
        // Applied on every state, not just ringing. SILENT picks vibrate or silent from the
        // profile flag, and NORMAL sets the ring volume to the profile level.
        switch (Profile.mRingType) {
        case SILENT:
            if (Profile.mVibration)
                mAmanager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            else
                mAmanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            break;

        case INCREASING:
            increasingRing();
            break;

        case NORMAL:
            mAmanager.setStreamVolume(AudioManager.STREAM_RING, Profile.mVolumeRingtone,0);
            mAmanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            setVibration();
            break;

        case BEEP_ONCE:
            // While ringing, the ring stream is muted and a single beep plays on the notification
            // stream at the profile volume; the player releases itself on completion or on
            // failure. Outside ringing the ringer goes silent.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                mAmanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                setVibration();
                mAmanager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                MediaPlayer mp = new MediaPlayer();
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mAmanager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Profile.mVolumeRingtone,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                try {
                    mp.setDataSource(getApplicationContext(),
                            SetRingtone.getBeepOnceUri(ctx));
                    mp.prepare();
                    mp.start();
                } catch (Exception e) {
                    // Ignore - the beep is not played
                    mp.release();
                }

            } else {
                mAmanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            break;

        default:
            break;
        }
    }

    /**
     * If profile has given time for hang up call this method try hang
     */
    private void rejectCall() {
        // A negative delay disables hang-up, and 0 hangs up at once. The delay is in seconds, so 5
        // sleeps 5000 ms, and it runs on a separate thread so onStartCommand does not block.
        if (Profile.mHangUpDelay >= 0) {
            Log.i(TAG, "Starting new thread for hang up...");
            Thread thread = new Thread() {
                public void run() {
                    Log.i(TAG, "Waiting to hange up for " + Profile.mHangUpDelay + " sec");
                    try {
                        Thread.sleep(Profile.mHangUpDelay*1000);
                    } catch (InterruptedException e) {
                        // Nothing to do
                    }
                    // Ends the call only if it is still ringing after the delay, so an answered
                    // call is left alone. The idle state that follows offers the SMS reply.
                    if (mTelManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                        mTelService.endCall();
                        Log.i(TAG, "Hang Up");
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Show Activity for send sms if it is allowed
     */
    private void showSmsActivity() {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; nothing
        // opens unless the ringing start stored a non-empty number.
        if (Profile.mShowSmsDialog) {
            Log.d(TAG, "show dialog");
            Intent intent = new Intent(getApplicationContext(),
                    SendSmsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("PROFILE_ID", Profile.mCurrentProfile);
            intent.putExtra("TEL_NUMBER", mPhoneNumber);
            if (mPhoneNumber != null && mPhoneNumber.length() > 0)
                startActivity(intent);
        }
    }

    /**
     * Maps the profile flag to the ringer vibrate setting; setRingMode calls it for the NORMAL,
     * BEEP_ONCE and INCREASING ring types.
     */
    public void setVibration() {
        Log.d(TAG, "setVibration: " + Profile.mVibration);
        if (Profile.mVibration) {
            mAmanager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
                    AudioManager.VIBRATE_SETTING_ON);
        } else {
            mAmanager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
                    AudioManager.VIBRATE_SETTING_OFF);
        }
    }

    /**
     * Silences the ringer and sets bMutedCall, which ends the volume ramp at its next step; if the
     * phone has already stopped ringing, the listener is paused first.
     */
    public ShakeListener.OnShakeListener mShakeListener = new ShakeListener.OnShakeListener() {
        @Override
        public void onShake() {
            if (mTelManager.getCallState() != TelephonyManager.CALL_STATE_RINGING)
                mShaker.pause();

            mAmanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            bMutedCall = true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    private void init() {
        Profile.initialize(getApplicationContext());

        mTelManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mAmanager = (AudioManager) getApplicationContext().getSystemService(
                AUDIO_SERVICE);

        // ITelephony is hidden, obtain it through reflection
        try {
            // Looks up the private getITelephony on the runtime TelephonyManager class and makes
            // it accessible; any failure is only printed, leaving mTelService as it was.
            Class<?> c = Class.forName(mTelManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            mTelService = (ITelephony) m.invoke(mTelManager);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void increasingRing() {
        Log.d(TAG, "Increase Ring from: " + Profile.mIncreaseVolumeMin + " to: "
                + Profile.mIncreaseVolumeMax + " with delay: "
                + Profile.mIncreaseVolumeDelay);
        // The ringer is switched to normal even when a shake has already muted this call, though
        // no ramp starts then.
        mAmanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        setVibration();
        if (!bMutedCall) {
            Thread thread = new Thread() {
                public void run() {
                    // On idle or off-hook starts, the thread still sets the minimum volume and
                    // then stops at once, leaving the ring volume at that minimum.
                    mAmanager.setStreamVolume(AudioManager.STREAM_RING,
                            Profile.mIncreaseVolumeMin, 0);
                    // Min 2, max 7 and delay 2 set volumes 2 through 7, one every 2 s, about 12 s
                    // in all. The loop stops as soon as the phone is no longer ringing or a double
                    // shake has muted the call.
                    for (int i = Profile.mIncreaseVolumeMin; i <= Profile.mIncreaseVolumeMax; i++) {
                        // Increase Ring only in calling state
                        if (bMutedCall || mTelManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
                            Log.d(TAG,
                                    "Increase Ring finish - State Not ringing: "
                                            + i);
                            break;
                        } else {
                            mAmanager.setStreamVolume(AudioManager.STREAM_RING, i, 0);
                            Log.d(TAG, "Volume set to: " + i);
                            try {
                                sleep(Profile.mIncreaseVolumeDelay * 1000);
                            } catch (InterruptedException e) {
                                Log.d(TAG, "Thread Exception: " + e);
                            }
                        }
                    }
                    Log.d(TAG, "Increasing Thread Done");
                }
            };
            thread.start();
        }
    }
}
