/*
 * Robolectric tests for smaller behaviors of the profile switcher: volume previews, a missing ring
 * type being filled in, the grid's dim amount, and a new profile appearing when the user returns
 * to the grid. They rely on the same shared preferences and static Profile state as ProfileTest
 * and reuse its drag helper.
 */
package sk.renvavia.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.renvavia.profiler.Ui.app;
import static sk.renvavia.profiler.Ui.prefs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    @Test
    public void volumePreviewsSetTheirOwnStreams() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The ring stream is set to 5 so the test can show that moving other sliders leaves it
        // alone while each preview sets its own stream.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        VolumeSettings volume = Robolectric.buildActivity(VolumeSettings.class,
                new Intent().putExtra("PROFILE_ID", 1).putExtra("enable_ring", true)).setup().get();
        ProfileTest.drag(volume.findViewById(R.id.seek_alarm), 2);
        ProfileTest.drag(volume.findViewById(R.id.seek_notification), 3);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void profileWithoutRingTypeGetsStoredValue() {
        Profile.initialize(app());
        prefs().edit().remove("ring_type_2").commit();
        Preferences one = Robolectric.buildActivity(Preferences.class,
                new Intent(app(), Preferences.class).putExtra("id", 2)).setup().get();
        // Opening Car's screen with no stored ring type writes back "NORMAL", shown as "Normal".
        assertEquals("NORMAL", prefs().getString("ring_type_2", ""));
        assertEquals("Normal", ((ListPreference) one.findPreference("ring_type_2")).getEntry());
    }

    @Test
    public void transparentBackgroundDimsTheGridLess() throws Exception {
        // The transparent background is on by default and dims the grid by 0.4; turning it off
        // dims fully.
        assertEquals(0.4f, StartApp.launch().getWindow().getAttributes().dimAmount, 0.001f);
        prefs().edit().putBoolean("transparent_background", false).commit();
        assertEquals(1f, StartApp.launch().getWindow().getAttributes().dimAmount, 0.001f);
    }

    @Test
    public void newProfileShowsWhenTheUserComesBack() {
        ActivityController<SelectProfile> controller = Robolectric.buildActivity(SelectProfile.class).setup();
        SelectProfile grid = controller.get();
        shadowOf(grid).clickMenuItem(R.id.new_profile);
        // The new profile's settings go through their whole lifecycle before the grid is restarted
        // and resumed, and the grid then finishes and starts again so the new profile is listed
        // last.
        Robolectric.buildActivity(Preferences.class, shadowOf(grid).getNextStartedActivity()).setup().pause().stop().destroy();
        controller.pause().stop().restart().start().resume();
        assertTrue(grid.isFinishing());
        SelectProfile rebuilt = Robolectric.buildActivity(SelectProfile.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        assertTrue(StartApp.describe(rebuilt).endsWith("[ ] New profile\n"));
    }
}
