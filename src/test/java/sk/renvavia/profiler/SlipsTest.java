package sk.renvavia.profiler;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    @Test
    public void volumePreviewsSetTheirOwnStreams() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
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
        assertEquals("NORMAL", prefs().getString("ring_type_2", ""));
        assertEquals("Normal", ((ListPreference) one.findPreference("ring_type_2")).getEntry());
    }
}
