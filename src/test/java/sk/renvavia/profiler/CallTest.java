/*
 * Drives call handling the way the phone does: call broadcasts a phone-state change, expects
 * CallReceiver to have started CallService and runs that service's start command under
 * Robolectric. Phone answers endCall by counting the call and making the phone idle, while Media
 * and Contacts answer media-store and contact lookups. Each test first stores a profile's keys
 * with use, which applies the profile through changeProfile, then checks ring mode, volumes,
 * ringtone, hang-up, shake handling or the SMS reply screen. tearDown clears the SMS dialog flag,
 * ends any call and removes the ITelephony hook between tests.
 */
package sk.renvavia.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.renvavia.profiler.Ui.app;
import static sk.renvavia.profiler.Ui.idle;
import static sk.renvavia.profiler.Ui.prefs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;

@RunWith(StubTelephonyRunner.class)
@Config(shadows = SmsService.class)
public class CallTest {
    /**
     * The only number Contacts resolves to a name, Alice; any other number gives an empty cursor.
     */
    private static final String NUMBER = "0901123456";
    private TelephonyManager tm;
    private AudioManager audio;
    private Phone phone;

    /** Plays the phone's telephony service: ending a call makes the phone idle. */
    class Phone implements ITelephony {
        /**
         * Volatile so that waitFor on the test thread sees increments made by endCall on another
         * thread.
         */
        volatile int ended;

        @Override
        public boolean endCall() {
            ended++;
            // Later reads of the call state report idle, as they would after the phone ended the
            // call.
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
            return true;
        }
    }

    /** Plays the phone's media store: each sound it holds is audio. */
    public static class Media extends ContentProvider {
        /**
         * Every URI reports audio/mpeg, and queries return null.
         */
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Plays the phone's contacts: one contact, Alice, with NUMBER. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection but each row holds one value, so the
            // projection must have exactly one column or addRow throws IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals(NUMBER)) cursor.addRow(new Object[] {"Alice"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // On fresh preferences this seeds Home 1 (NORMAL), Car 2 (INCREASING), Office 3
        // (BEEP_ONCE) and Meeting 4 (SILENT), which is why the tests use id 1 for normal ring, 2
        // for increasing, 3 for beep once and 4 for silent.
        Profile.initialize(app());
        tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        phone = new Phone();
        // endCall requests go to Phone from here until tearDown clears the hook.
        TelephonyManager.setupITelephonyForTest(phone);
    }

    @After
    public void tearDown() {
        // Clears the current profile's SMS dialog flag and sends an idle state, so a call a test
        // left ringing or answered ends before the next test.
        prefs().edit().putBoolean("sms_show_dialog_" + Profile.mCurrentProfile, false).commit();
        call(TelephonyManager.CALL_STATE_IDLE, null);
        TelephonyManager.setupITelephonyForTest(null);
    }

    /** The phone changes state and broadcasts it; CallReceiver starts CallService with it. */
    private void call(int state, String number) {
        shadowOf(tm).setCallState(state);
        // Indexed by the state constant: CALL_STATE_IDLE is 0, CALL_STATE_RINGING 1 and
        // CALL_STATE_OFFHOOK 2.
        String[] names = {TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK};
        Intent broadcast = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, names[state]);
        if (number != null) broadcast.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app().sendBroadcast(broadcast);
        // Runs the main looper so the broadcast reaches the receiver before the started service is
        // read.
        idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());
        // create and startCommand, with flags 0 and start id 1, run the service's onCreate and
        // onStartCommand on the intent the receiver sent.
        Robolectric.buildService(CallService.class, service).create().startCommand(0, 1);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 200 rounds, about 2 seconds, and returns without failing;
        // the assertion after it reports a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }

    private void use(int id, String... settings) {
        android.content.SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < settings.length; i += 2) {
            String value = settings[i + 1];
            // Whole numbers are stored as ints except hang_up values, which Profile reads as
            // Strings; "true" and "false" become booleans and anything else a String. For example
            // use(2, "inc_ring_start", "1") stores the int 1 under inc_ring_start_2, and
            // "hang_up", "0" for id 1 stores the String "0" under hang_up_1.
            if (value.matches("-?\\d+") && !settings[i].startsWith("hang_up")) editor.putInt(settings[i] + "_" + id, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) editor.putBoolean(settings[i] + "_" + id, Boolean.parseBoolean(value));
            else editor.putString(settings[i] + "_" + id, value);
        }
        editor.commit();
        // With no window, brightness is applied only to the system settings.
        Profile.changeProfile(id, app(), null);
    }

    @Test
    public void ringingSetsRingModeOfSilentAndNormalProfiles() {
        use(4, "vibration", "true");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // Profile 4 is SILENT, so vibration chooses between the vibrate and the silent ringer
        // mode.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        call(TelephonyManager.CALL_STATE_IDLE, null);
        use(4, "vibration", "false");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        call(TelephonyManager.CALL_STATE_IDLE, null);

        use(1, "volume_ringtone", "5");
        // The ring volume and ringer mode are changed by hand after the profile was applied;
        // ringing must bring back normal mode and volume 5.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void increasingRingClimbsWhileRinging() throws Exception {
        // With delay 0 the ring volume is expected to climb from 1 to 4 within waitFor's 2
        // seconds.
        use(2, "inc_ring_start", "1", "inc_ring_end", "4", "inc_ring_delay", "0");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_RING) == 4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void increasingRingStopsWhenPhoneStopsRinging() throws Exception {
        use(2, "inc_ring_start", "1", "inc_ring_end", "4", "inc_ring_delay", "1");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // The call state changes without a broadcast; after 1.5 seconds, longer than the 1 second
        // delay, the volume must still be at its start of 1.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Thread.sleep(1500);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void beepOncePlaysTheBeepOnMutedRing() {
        // Every media source reports a 300 ms duration, and the create listener keeps the shadow
        // of the player made while ringing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player[0] = shadow);
        use(3, "volume_ringtone", "6");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);

        // Profile 3 is BEEP_ONCE: while ringing, the ring stream is muted at 0, the profile's
        // ringtone volume 6 goes to the notification stream, and a player has started.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // The beep and halfsec files are expected in the app's folder on external storage, each
        // larger than 1000 bytes, with the beep registered in the media store under the title Beep
        // Once and its file path.
        String folder = Environment.getExternalStorageDirectory() + "/Android/data/sk.renvavia.profiler/";
        assertTrue(new File(folder + "beep_once.mp3").length() > 1000);
        ContentValues registered = shadowOf(app().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Beep Once", registered.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(folder + "beep_once.mp3", registered.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(SetRingtone.getSilentUri(app()).toString().startsWith("content://media/"));
        assertTrue(new File(folder + "halfsec.mp3").length() > 1000);
    }

    @Test
    public void profileRingtoneIsDefaultOnlyWhileRinging() {
        String before = "content://media/internal/audio/media/1";
        String own = "content://media/internal/audio/media/7";
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Settings.System.putString(app().getContentResolver(), Settings.System.RINGTONE, before);
        use(1, "ringtone", own);
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // While ringing, the default ringtone is the profile's; on idle it returns to the one set
        // before.
        assertEquals(own, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE).toString());
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE).toString());
    }

    @Test
    public void hangUpEndsRingingCallButNotAnsweredOne() throws Exception {
        use(1, "hang_up", "0");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // hang_up 0 means no delay, so the ringing call is expected to be ended once and the phone
        // left idle.
        waitFor(() -> phone.ended == 1);
        assertEquals(1, phone.ended);
        assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.getCallState());
        call(TelephonyManager.CALL_STATE_IDLE, null);

        use(1, "hang_up", "1");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // With a 1 second delay the call is answered first, and 1.5 seconds later endCall has
        // still been called only once, by the first part.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        Thread.sleep(1500);
        assertEquals(1, phone.ended);
    }

    private void shake(Sensor sensor, float magnitude) throws InterruptedException {
        Thread.sleep(45); // past ShakeListener's 40 ms between samples, well inside a tap's 100 ms
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {0, 0, magnitude}).build());
    }

    @Test
    public void doubleShakeSilencesRingingAndStopsIncreasingRing() throws Exception {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the call so a listener can find it when ringing
        // starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        prefs().edit().putBoolean("double_shake", true).commit();
        use(2, "inc_ring_start", "1", "inc_ring_end", "4", "inc_ring_delay", "1");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // A swing to 9.8 then back to 0 makes one tap; one tap alone keeps the normal ringer mode,
        // and the second turns the ringer silent.
        shake(accelerometer, 9.8f);
        shake(accelerometer, 0f); // one tap
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        shake(accelerometer, 9.8f);
        shake(accelerometer, 0f); // second tap
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Thread.sleep(1200);
        // The increasing ring, with a 1 second delay, must also have stopped at its start volume
        // of 1.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void shakeBufferNeedsStrongRecentSwingsBothWays() throws Exception {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The expectations pair with the arguments 1.8f and 100: 2.0 then -2.0 in quick succession
        // counts on the second value, swings of 1.0 each way do not, and -2.0 arriving 150 ms
        // after 2.0 does not.
        ShakeListener.Buffer buffer = new ShakeListener(app()).new Buffer(20, 1.8f, 100);
        assertFalse(buffer.Tap(2.0f));
        assertTrue(buffer.Tap(-2.0f));
        assertFalse(buffer.Tap(1.0f)); // too weak
        assertFalse(buffer.Tap(-1.0f));
        buffer = new ShakeListener(app()).new Buffer(20, 1.8f, 100);
        assertFalse(buffer.Tap(2.0f));
        Thread.sleep(150); // too old
        assertFalse(buffer.Tap(-2.0f));
    }

    @Test
    public void tapDetectionReportsDoubleTapOnly() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Each burst of five samples 10 ms apart is one tap; the first burst must not report a
        // double tap and the second, 300 ms later, must.
        TapDetection detection = new TapDetection(accelerometer);
        boolean[] taps = new boolean[2];
        for (int tap = 0; tap < 2; tap++) {
            for (float z : new float[] {0, 3, 0, 3, 0}) { // above 40 per second up to 75 ms apart
                Thread.sleep(10);
                taps[tap] |= detection.DoubleTapped(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[] {0, 0, z}).build());
            }
            Thread.sleep(300);
        }
        assertFalse(taps[0]);
        assertTrue(taps[1]);
    }

    @Test
    public void missedCallOpensSmsReplyForCaller() {
        use(1, "sms_show_dialog", "true");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        // A call that rang and went idle without being answered opens SendSmsActivity with the
        // caller's number and the current profile id 1.
        Intent sms = shadowOf(app()).getNextStartedActivity();
        assertEquals(SendSmsActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals(NUMBER, sms.getStringExtra("TEL_NUMBER"));
        assertEquals(1, sms.getIntExtra("PROFILE_ID", 0));
    }

    @Test
    public void hungUpCallOpensOneSmsReply() throws Exception {
        use(1, "hang_up", "0", "sms_show_dialog", "true");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        waitFor(() -> phone.ended == 1);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(NUMBER, shadowOf(app()).getNextStartedActivity().getStringExtra("TEL_NUMBER"));
        // The hang-up and the idle state together open only one reply.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void noSmsReplyWithoutNumberOrOption() {
        use(1, "sms_show_dialog", "true");
        // A ringing call without a number opens no reply, and neither does a profile with the
        // option off.
        call(TelephonyManager.CALL_STATE_RINGING, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowOf(app()).getNextStartedActivity());
        use(1, "sms_show_dialog", "false");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private SendSmsActivity smsReply(String number) {
        return smsReplyScreen(number).get();
    }

    private ActivityController<SendSmsActivity> smsReplyScreen(String number) {
        // Registers Contacts under the contacts authority and marks the phone SMS capable before
        // setup brings the activity up.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(tm).setIsSmsCapable(true);
        shadowOf(tm).setDeviceSmsCapable(true);
        return Robolectric.buildActivity(SendSmsActivity.class, new Intent()
                .putExtra("PROFILE_ID", 1).putExtra("TEL_NUMBER", number)).setup();
    }

    private void countdown(int seconds) {
        // Advances the main looper's clock and runs the delayed tasks due in that time, so the
        // reply's countdown can reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int sent() {
        // Every insert through the content resolver is counted, so this is the number of recorded
        // sent messages.
        return shadowOf(app().getContentResolver()).getInsertStatements().size();
    }

    @Test
    public void smsReplyCountdownSendsOrCloses() {
        // Profile 1 replies "Busy", counts down from 2 seconds and sends by itself when the
        // countdown ends.
        prefs().edit().putString("sms_message_1", "Busy").putInt("sms_dlg_timeout_1", 2)
                .putBoolean("sms_auto_send_1", true).commit();
        SendSmsActivity reply = smsReply(NUMBER);
        assertEquals("Alice", ((TextView) reply.findViewById(R.id.sms_name)).getText().toString());
        assertEquals("Busy", ((TextView) reply.findViewById(R.id.sms_body)).getText().toString());
        assertEquals("2", ((TextView) reply.findViewById(R.id.sms_timeout)).getText().toString());
        countdown(2);
        assertTrue(reply.isFinishing());
        assertEquals(NUMBER, shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(1, sent());
        assertEquals("content://sms/sent", shadowOf(app().getContentResolver()).getInsertStatements().get(0).getUri().toString());

        prefs().edit().putBoolean("sms_auto_send_1", false).commit();
        reply = smsReply("111");
        // A number Contacts does not know is shown as the number itself; with auto-send off, the
        // countdown only closes the screen.
        assertEquals("111", ((TextView) reply.findViewById(R.id.sms_name)).getText().toString());
        countdown(2);
        assertTrue(reply.isFinishing());
        assertEquals(1, sent());
    }

    @Test
    public void smsReplyCountdownEndsWithTheDialog() {
        prefs().edit().putString("sms_message_1", "Busy").putInt("sms_dlg_timeout_1", 2)
                .putBoolean("sms_auto_send_1", true).commit();
        ActivityController<SendSmsActivity> screen = smsReplyScreen(NUMBER);
        SendSmsActivity reply = screen.get();
        Ui.find(reply.getWindow().getDecorView(), "Send").requestFocus();
        // Back is pressed while Send has focus.
        reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reply.isFinishing());
        screen.pause().stop().destroy();
        countdown(3);
        assertEquals(0, sent()); // left with the back key: nothing is sent

        smsReplyScreen(NUMBER).recreate();
        countdown(3);
        assertEquals(1, sent()); // a turned screen sends once, from the new dialog
    }

    @Test
    public void smsReplyTouchStopsCountdownThenSendOrCancel() {
        // 200 characters make the body long enough to be split.
        prefs().edit().putString("sms_message_1", "x".repeat(200)).putInt("sms_dlg_timeout_1", 2)
                .putBoolean("sms_auto_send_1", true).commit();
        SendSmsActivity reply = smsReply(NUMBER);
        // A touch on the body stops the countdown, so after 3 seconds the screen is still open.
        reply.findViewById(R.id.sms_body).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        countdown(3);
        assertFalse(reply.isFinishing());
        Ui.tap(reply, "Send");
        assertTrue(reply.isFinishing());
        assertEquals(2, sent()); // 200 characters are two messages, each recorded once
        String recorded = "";
        for (ShadowContentResolver.InsertStatement row : shadowOf(app().getContentResolver()).getInsertStatements()) {
            recorded += row.getContentValues().getAsString("body");
        }
        assertEquals("x".repeat(200), recorded);

        reply = smsReply(NUMBER);
        // Cancel closes the reply without recording anything, so the count stays at 2.
        Ui.tap(reply, "Cancel");
        assertTrue(reply.isFinishing());
        assertEquals(2, sent());
    }
}
