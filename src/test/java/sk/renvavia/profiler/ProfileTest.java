/*
 * Robolectric tests that drive the profile switcher through its grid, home screen widget, timer,
 * settings and per-profile editing screens, then check system services, window attributes and
 * shared preferences. The tests share static state held in Profile, such as mCurrentProfile and
 * mButtonStyle, and the preferences reached through Ui.prefs(), so several tests call
 * Profile.initialize(app()) before working with profiles directly. Per-profile preference keys end
 * in an underscore plus the profile id: "brightness_4" belongs to Meeting and "ring_type_2" to
 * Car. The WidgetHost shadow is installed so that widget views can be created and read back.
 */
package sk.renvavia.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.renvavia.profiler.Ui.app;
import static sk.renvavia.profiler.Ui.idle;
import static sk.renvavia.profiler.Ui.prefs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class ProfileTest {
    /**
     * Ids of the four default profiles; the grid also uses them as the view ids of its buttons,
     * and they are the suffixes of each profile's preference keys.
     */
    private static final int HOME = 1, CAR = 2, OFFICE = 3, MEETING = 4;
    private AudioManager audio;

    @Before
    public void setUp() {
        // Taken from the application context so that ring mode and stream volumes can be read
        // after the app switches profiles.
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Launches through StartApp and casts the result, so the launcher is expected to open the
     * profile grid; tests call it again after changing preferences to get a grid built from the
     * new values.
     */
    private SelectProfile grid() throws Exception {
        return (SelectProfile) StartApp.launch();
    }

    /**
     * A profile's grid button is looked up by the profile id itself.
     */
    private View button(Activity grid, int id) {
        return grid.findViewById(id);
    }

    @Test
    public void firstStartShowsDefaultProfilesInChosenStyle() throws Exception {
        SelectProfile grid = grid();
        // describe lists profiles in grid order, with [*] marking the current one; on first start
        // Home is current.
        assertEquals("[*] Home\n[ ] Car\n[ ] Office\n[ ] Meeting\n", StartApp.describe(grid));
        // picons of Meeting: silent ring type and vibration
        ViewGroup picons = (ViewGroup) ((ViewGroup) button(grid, MEETING)).getChildAt(2);
        // The third child of a button holds the small icons, and getCreatedFromResId tells which
        // drawable resource each background was built from.
        assertEquals(R.drawable.ic_ring_mode_off, shadowOf(picons.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_vibrate, shadowOf(picons.getChildAt(1).getBackground()).getCreatedFromResId());
        // In the default style the first child of a button is an ImageView showing the profile
        // icon.
        assertNotNull(((ImageView) ((ViewGroup) button(grid, HOME)).getChildAt(0)).getDrawable());

        // Changing the style only shows after a fresh grid is built: ICON leaves one child per
        // button, ICON_TEXT two, while the default style seen above has at least three.
        prefs().edit().putString("button_style", "ICON").commit();
        grid = grid();
        assertEquals(1, ((ViewGroup) button(grid, HOME)).getChildCount());
        prefs().edit().putString("button_style", "ICON_TEXT").commit();
        grid = grid();
        assertEquals(2, ((ViewGroup) button(grid, HOME)).getChildCount());
    }

    @Test
    public void tapSwitchesProfileAndAppliesIt() throws Exception {
        // Meeting's settings are stored before the tap; brightness 40 means 40 percent, which
        // later appears as 102 in system settings (40 * 255 / 100 = 102) and as 0.4 in the window.
        prefs().edit().putInt("brightness_4", 40).putString("wifi_4", "ON").putString("bluetooth_4", "ON")
                .putString("mobile_data_4", "OFF").putString("rotate_4", "ON").putString("flightmode_4", "ON")
                .putInt("volume_alarm_4", 3).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // The widget exists before the switch so the test can check that switching refreshes its
        // label.
        int widget = shadowOf(widgets).createWidget(Widget_1x1.class, R.layout.widget_1x1);
        SelectProfile grid = grid();
        // A timed switch to Office is pending before the tap; the assertion below that no alarm
        // remains shows that choosing a profile by hand drops it.
        ProfileTimer.setTimer(app(), System.currentTimeMillis() + 60000, OFFICE);

        button(grid, MEETING).performClick();
        // Lets work posted by the click run before any effect is checked.
        idle();

        // Choosing a profile closes the grid as well as switching.
        assertTrue(grid.isFinishing());
        assertEquals(MEETING, Profile.mCurrentProfile);
        assertEquals(MEETING, prefs().getInt("current_profile", 0));
        // Meeting's stored ring type leads to vibrate mode; the other effects come from the values
        // written above.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(102, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0.4f, grid.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled());
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(1, Settings.Global.getInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification carries the new profile's name as its ticker text.
        assertEquals("Meeting", nm.getActiveNotifications()[0].getNotification().tickerText);
        assertEquals("Meeting", widgetText(widgets, widget));

        // kept across a restart
        Profile.mCurrentProfile = 0;
        // Clearing the static field stands for a new process; the grid then marks Meeting again,
        // which shows it is read back from the saved "current_profile" value.
        assertEquals("[ ] Home\n[ ] Car\n[ ] Office\n[*] Meeting\n", StartApp.describe(grid()));
    }

    private String widgetText(AppWidgetManager widgets, int widget) {
        // Reads the label from the view the widget shadow built for that widget id.
        return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widtget_text)).getText().toString();
    }

    @Test
    public void widgetTapOpensProfileGrid() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int widget = shadowOf(widgets).createWidget(Widget_1x1.class, R.layout.widget_1x1);
        // Profiles are loaded before the refresh so the widget has a current profile to show,
        // which is Home by default.
        Profile.initialize(app());
        Profile.refreshWidget(app());
        idle();
        View view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Home", widgetText(widgets, widget));
        assertNotNull(((ImageView) view.findViewById(R.id.widget_icon)).getDrawable());
        // A tap on the widget is expected to start the grid activity rather than switch profiles
        // itself.
        view.performClick();
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SelectProfile.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void timedProfileSwitchesBackWhenAlarmFires() throws Exception {
        // With "open_timer_3" set, tapping Office opens the timer screen for a result instead of
        // switching, so Home stays current until the result comes back.
        prefs().edit().putBoolean("open_timer_3", true).commit();
        SelectProfile grid = grid();
        button(grid, OFFICE).performClick();
        Intent timerIntent = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(OFFICE, timerIntent.getIntExtra("id", 0));
        assertEquals(HOME, Profile.mCurrentProfile);

        // The timer screen is built from the captured intent, as the system would; it names the
        // chosen profile and, as the return target, the current one.
        ProfileTimerActivity timer = Robolectric.buildActivity(ProfileTimerActivity.class, timerIntent).setup().get();
        assertEquals("Office", ((TextView) timer.findViewById(R.id.timer_profile_name)).getText());
        assertEquals("Home", ((TextView) timer.findViewById(R.id.change_back_name)).getText());
        Ui.tap(timer, "15 minutes");
        Ui.tap(timer, "OK");
        long before = System.currentTimeMillis();
        // Only when the OK result reaches the grid does the switch to Office happen, with Office's
        // silent ring mode.
        shadowOf(grid).receiveResult(timerIntent, Activity.RESULT_OK, shadowOf(timer).getResultIntent());
        assertEquals(OFFICE, Profile.mCurrentProfile);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm must be due about 15 minutes after OK was tapped, within one minute; for a
        // press at time t the trigger is near t + 900000 ms.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 15 * 60000) < 60000);
        // Sending the alarm's PendingIntent directly stands for the alarm firing; it switches back
        // to Home, restores normal ringing and leaves 0 stored as "timed_to".
        alarm.operation.send();
        idle();
        assertEquals(HOME, Profile.mCurrentProfile);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(0, prefs().getLong("timed_to", -1));
    }

    @Test
    public void timerKeepsPendingBackProfile() {
        Profile.initialize(app());
        // Leaves Home current with a pending switch to Car one minute from now, which the two
        // timer screens below are checked against.
        ProfileTimer.setTimer(app(), System.currentTimeMillis() + 60000, CAR);
        // the current profile is timed again: it goes back to the pending one, not to itself
        ProfileTimerActivity timer = Robolectric.buildActivity(ProfileTimerActivity.class,
                new Intent(app(), ProfileTimerActivity.class).putExtra("id", HOME)).setup().get();
        assertEquals("Car", ((TextView) timer.findViewById(R.id.change_back_name)).getText());
        // another profile goes back to the current one
        timer = Robolectric.buildActivity(ProfileTimerActivity.class,
                new Intent(app(), ProfileTimerActivity.class).putExtra("id", OFFICE)).setup().get();
        assertEquals("Home", ((TextView) timer.findViewById(R.id.change_back_name)).getText());
    }

    private MenuItem contextItem(SelectProfile grid, int id, String title) {
        // The grid fills a real ContextMenuBuilder for the given button; items are then found by
        // their shown title, and a missing title fails the test with that title as the message.
        ContextMenuBuilder menu = new ContextMenuBuilder(grid);
        grid.onCreateContextMenu(menu, button(grid, id), null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        throw new AssertionError(title);
    }

    @Test
    public void menusCreateEditDeleteAndOpenSettings() throws Exception {
        SelectProfile grid = grid();
        // The new-profile item creates profile 5 at once with default name, icon and ring type,
        // and opens its settings by id.
        shadowOf(grid).clickMenuItem(R.id.new_profile);
        Intent edit = shadowOf(grid).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), edit.getComponent().getClassName());
        assertEquals(5, edit.getIntExtra("id", 0));
        Profile.Base created = Profile.getProfile(5);
        assertEquals("New profile", created.name);
        assertEquals("people_1.png", created.icon);
        assertEquals(Profile.RingType.NORMAL, created.type);

        // Context items are delivered through onMenuItemSelected with FEATURE_CONTEXT_MENU, the
        // same path the framework uses for context menu choices.
        grid.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(grid, CAR, "Edit"));
        assertEquals(CAR, shadowOf(grid).getNextStartedActivity().getIntExtra("id", 0));

        grid.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(grid, CAR, "Timer"));
        // The timer is opened for a result so the grid can apply the chosen time, as in the timed
        // switch test above.
        Intent timer = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(ProfileTimerActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals(CAR, timer.getIntExtra("id", 0));

        grid.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(grid, CAR, "Settings"));
        Intent settings = shadowOf(grid).getNextStartedActivityForResult().intent;
        // Settings from the context menu opens the full settings screen without an id, the same
        // screen as the options item.
        assertFalse(settings.hasExtra("id"));
        shadowOf(grid).clickMenuItem(R.id.options);
        assertEquals(Preferences.class.getName(), shadowOf(grid).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Deleting Car finishes the grid and starts a replacement; the rebuilt grid lacks Car,
        // keeps the remaining order, and Car's "ring_type_2" key is removed.
        grid.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(grid, CAR, "Delete"));
        assertTrue(grid.isFinishing());
        Intent restart = shadowOf(grid).getNextStartedActivity();
        SelectProfile rebuilt = Robolectric.buildActivity(SelectProfile.class, restart).setup().get();
        assertEquals("[*] Home\n[ ] Office\n[ ] Meeting\n[ ] New profile\n", StartApp.describe(rebuilt));
        assertFalse(prefs().contains("ring_type_2"));
    }

    @Test
    public void settingsFollowChangesAndTakeEffect() {
        // Built without an "id" extra, the settings screen holds every profile's screen, keyed
        // "profile_screen_" plus the id.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferenceScreen home = (PreferenceScreen) settings.findPreference("profile_screen_1");
        assertEquals("Home", home.getTitle());
        assertNotNull(settings.findPreference("profile_screen_4"));

        ((EditTextPreference) settings.findPreference("name_1")).setText("Flat");
        assertEquals("Flat", home.getTitle());
        // Choosing INCREASING retitles the ring type entry and enables the screen for the
        // increasing ring settings.
        list(settings, "ring_type_1").setValue("INCREASING");
        assertEquals("Ring mode: Increasing", settings.findPreference("ring_type_1").getTitle());
        assertTrue(settings.findPreference("inc_ring_screen_1").isEnabled());
        list(settings, "hang_up_1").setValue("10");
        // A hang-up delay of "10" ends the summary with the delay in seconds.
        assertTrue(settings.findPreference("hang_up_1").getSummary().toString().endsWith("After 10 seconds"));
        list(settings, "wifi_1").setValue("OFF");
        assertEquals("Now: Off", settings.findPreference("wifi_1").getSummary());
        // Brightness is written straight to preferences, not through the screen, yet the summary
        // changes to "Automatic", so the screen follows preference changes; -2 is the automatic
        // setting.
        prefs().edit().putInt("brightness_1", -2).commit();
        assertEquals("Automatic", settings.findPreference("brightness_1").getSummary());

        // Global options are copied into Profile's static fields as soon as they change.
        list(settings, "button_style").setValue("ICON");
        assertEquals(Profile.ButtonStyle.ICON, Profile.mButtonStyle);
        check(settings, "transparent_background").setChecked(false);
        assertFalse(Profile.mTransparentBkg);
        check(settings, "double_shake").setChecked(true);
        assertTrue(Profile.mDoubleShake);
        // With the status bar option on, one notification is shown; turning it off removes it.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, nm.getActiveNotifications().length);
        check(settings, "status_bar").setChecked(false);
        assertEquals(0, nm.getActiveNotifications().length);

        // one profile's screen
        Preferences one = Robolectric.buildActivity(Preferences.class,
                new Intent(app(), Preferences.class).putExtra("id", CAR)).setup().get();
        assertEquals("Car", one.findPreference("name_2").getTitle());
        assertNull(one.findPreference("profile_screen_1"));
    }

    /**
     * Cast helper; findPreference returns null for an unknown key and the cast throws if the entry
     * is another type.
     */
    private static ListPreference list(Preferences settings, String key) {
        return (ListPreference) settings.findPreference(key);
    }

    private static CheckBoxPreference check(Preferences settings, String key) {
        return (CheckBoxPreference) settings.findPreference(key);
    }

    @Test
    public void languageChoiceShowsSettingsAndMenuInThatLanguage() throws Exception {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ListPreference language = (ListPreference) settings.findPreference("LOCALIZATION");
        // Eighteen choices, the first of which, "default", follows the device language.
        assertEquals(18, language.getEntryValues().length);
        assertEquals("default", language.getEntryValues()[0]);
        // Choosing German sets Profile.locale and the application configuration, shows the
        // choice's name as summary, and finishes the screen so it can restart in German.
        language.setValue("de");
        assertEquals("de", Profile.locale.getLanguage());
        assertEquals("de", app().getResources().getConfiguration().locale.getLanguage());
        assertEquals("German", language.getSummary());
        assertTrue(settings.isFinishing());
        settings = restarted(settings);
        // After the restart both the settings title and the grid's options menu are in German.
        assertEquals("Sprache|Neu|Einstellungen", texts(settings));
        list(settings, "LOCALIZATION").setValue("sk");
        settings = restarted(settings);
        assertEquals("Jazyk|Nový|Nastavenia", texts(settings));

        // "default" goes back to the language of Locale.getDefault().
        list(settings, "LOCALIZATION").setValue("default");
        assertEquals(Locale.getDefault().getLanguage(), Profile.locale.getLanguage());
        assertEquals("Language|New|Settings", texts(restarted(settings)));
    }

    private static Preferences restarted(Preferences settings) {
        // The restart must target the settings screen; it is rebuilt from that intent as the
        // system would.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), restart.getComponent().getClassName());
        return Robolectric.buildActivity(Preferences.class, restart).setup().get();
    }

    /** The settings' language title, then the grid's options menu as it opens. */
    private String texts(Preferences settings) throws Exception {
        // The grid's onMenuOpened is handed an empty MenuBuilder, and its first two items are read
        // afterwards as the new-profile and settings titles.
        MenuBuilder menu = new MenuBuilder(app());
        grid().onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        return settings.findPreference("LOCALIZATION").getTitle() + "|" + menu.getItem(0).getTitle() + "|" + menu.getItem(1).getTitle();
    }

    @Test
    public void profileScreensSaveWhatTheNextSwitchUses() throws Exception {
        Profile.initialize(app());
        // These editing screens take the profile as "PROFILE_ID", not as the "id" extra used by
        // the settings and timer screens, and save under keys ending in "_2".
        Intent forCar = new Intent().putExtra("PROFILE_ID", CAR).putExtra("enable_ring", true);

        SelectIcon icons = Robolectric.buildActivity(SelectIcon.class, forCar).setup().get();
        GridView gridView = icons.findViewById(R.id.icons_gridview);
        // Position 1 of the icon grid is home.png; tapping it stores the name for Car and closes
        // the screen.
        gridView.getAdapter().getView(1, null, gridView).performClick(); // car, home, ...
        assertEquals("home.png", prefs().getString("icon_2", ""));
        assertTrue(icons.isFinishing());

        SetRingtone ringtone = Robolectric.buildActivity(SetRingtone.class, forCar).setup().get();
        // The ringtone screen opens the system ringtone picker for a result as soon as it starts;
        // the picked URI is stored as a string.
        Intent picker = shadowOf(ringtone).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(ringtone).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs().getString("ringtone_2", ""));

        IncreasingRingSettings inc = Robolectric.buildActivity(IncreasingRingSettings.class, forCar).setup().get();
        // Dragging sets the start and end of the increasing ring; OK stores 3 and 6 for Car.
        drag(inc.findViewById(R.id.seek_start), 3);
        drag(inc.findViewById(R.id.seek_end), 6);
        Ui.tap(inc, "OK");
        assertEquals(3, prefs().getInt("inc_ring_start_2", 0));
        assertEquals(6, prefs().getInt("inc_ring_end_2", 0));

        VolumeSettings volume = Robolectric.buildActivity(VolumeSettings.class, forCar).setup().get();
        // Only the alarm volume is checked here; the music value of 5 is checked after the switch
        // below.
        drag(volume.findViewById(R.id.seek_alarm), 4);
        drag(volume.findViewById(R.id.seek_music), 5);
        Ui.tap(volume, "OK");
        assertEquals(4, prefs().getInt("volume_alarm_2", 0));

        BrightnessSettings brightness = Robolectric.buildActivity(BrightnessSettings.class, forCar).setup().get();
        // Choosing 75% stores 75, which the switch below turns into 191 (75 * 255 / 100 = 191.25,
        // stored as 191).
        Ui.tap(brightness, "75%");
        Ui.tap(brightness, "OK");
        assertEquals(75, prefs().getInt("brightness_2", 0));

        SendSmsSettings sms = Robolectric.buildActivity(SendSmsSettings.class, forCar).setup().get();
        // The option is turned on by tapping its text, and "Send" is chosen before OK; the message
        // and automatic sending are both stored for Car.
        Ui.tap(sms, "Show the SMS dialog after a missed call");
        ((TextView) sms.findViewById(R.id.et_sms_body)).setText("Driving");
        Ui.tap(sms, "Send");
        Ui.tap(sms, "OK");
        assertEquals("Driving", prefs().getString("sms_message_2", ""));
        assertTrue(prefs().getBoolean("sms_auto_send_2", false));

        // Both streams are set to 1 first so the values after the switch show that the switch set
        // them.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        Profile.changeProfile(CAR, app(), null);
        assertEquals("home.png", Profile.mIconName);
        assertEquals(picked.toString(), Profile.mRingPath);
        // With increasing ring, the ring stream starts at the start value of 3 while the end value
        // of 6 is kept as the maximum to rise to.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING)); // increasing starts low
        assertEquals(6, Profile.mIncreaseVolumeMax);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(191, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(Profile.mShowSmsDialog);
    }

    /**
     * Calls the seek bar's listener in the order a finger would, start, change with fromUser true,
     * then stop, after setting the progress so the listener can also read the new value; SlipsTest
     * reuses it.
     */
    static void drag(SeekBar seek, int value) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        seek.setProgress(value);
        listener.onProgressChanged(seek, value, true);
        listener.onStopTrackingTouch(seek);
    }

    @Test
    public void brightnessEncoding() {
        Profile.initialize(app());
        // A grid window is passed so the switch can also set the window's own brightness.
        Window window = Robolectric.buildActivity(SelectProfile.class).setup().get().getWindow();
        android.content.ContentResolver cr = app().getContentResolver();
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 77);
        Profile.changeProfile(HOME, app(), window); // nothing stored: -1, no change
        assertEquals(77, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0));
        // -2 selects automatic brightness, and the window's brightness becomes -1 so it follows
        // the system.
        prefs().edit().putInt("brightness_1", -2).commit();
        Profile.changeProfile(HOME, app(), window);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(-1f, window.getAttributes().screenBrightness, 0f);
        // 100 selects manual mode with the top system value 255 and window brightness 1.0.
        prefs().edit().putInt("brightness_1", 100).commit();
        Profile.changeProfile(HOME, app(), window);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(255, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(1f, window.getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void columnRule() throws Exception {
        prefs().edit().putString("button_style", "ICON").commit();
        SelectProfile grid = grid(); // 4 profiles, up to 3 columns: 2 columns
        // With four icon-only buttons in two columns, Office starts the second row below Home and
        // has no RIGHT_OF rule.
        assertEquals(HOME, rule(grid, OFFICE, RelativeLayout.BELOW));
        assertEquals(0, rule(grid, OFFICE, RelativeLayout.RIGHT_OF));
        // Two more profiles make six, enough for three columns.
        Profile.createProfile("Gym", Profile.RingType.NORMAL, "people_1.png", true);
        Profile.createProfile("Night", Profile.RingType.SILENT, "people_1.png", true);
        grid = grid(); // 6 profiles: 3 columns
        // With three columns Office is third in the first row, right of Car, and Meeting starts
        // the second row below Home.
        assertEquals(CAR, rule(grid, OFFICE, RelativeLayout.RIGHT_OF));
        assertEquals(HOME, rule(grid, MEETING, RelativeLayout.BELOW));
        prefs().edit().putString("button_style", "ICON_TEXT").commit();
        grid = grid(); // text styles: one column
        assertEquals(HOME, rule(grid, CAR, RelativeLayout.BELOW));
    }

    /**
     * getRules is indexed by the layout verb and holds the id of the anchor view, or 0 when the
     * rule is unset.
     */
    private int rule(Activity grid, int id, int verb) {
        return ((RelativeLayout.LayoutParams) button(grid, id).getLayoutParams()).getRules()[verb];
    }

    @Test
    public void enumsReadStoredValues() {
        // Each values array is in the same order as its enum's constants, and getByValue maps each
        // stored string to the constant at that position.
        String[] ringValues = app().getResources().getStringArray(R.array.ring_type_values);
        for (int i = 0; i < ringValues.length; i++) {
            assertEquals(Profile.RingType.values()[i], Profile.RingType.getByValue(ringValues[i]));
        }
        String[] switchValues = app().getResources().getStringArray(R.array.switch_values);
        for (int i = 0; i < switchValues.length; i++) {
            assertEquals(Profile.Switch.values()[i], Profile.Switch.getByValue(switchValues[i]));
        }
        String[] styleValues = app().getResources().getStringArray(R.array.button_styles_values);
        for (int i = 0; i < styleValues.length; i++) {
            assertEquals(Profile.ButtonStyle.values()[i], Profile.ButtonStyle.getByValue(styleValues[i]));
        }
        // Strings that are not stored values, including null, fall back to NORMAL, NO_CHANGE and
        // ICON_TEXT_PICONS.
        assertEquals(Profile.RingType.NORMAL, Profile.RingType.getByValue("Silent"));
        assertEquals(Profile.Switch.NO_CHANGE, Profile.Switch.getByValue(null));
        assertEquals(Profile.ButtonStyle.ICON_TEXT_PICONS, Profile.ButtonStyle.getByValue("x"));
    }
}
