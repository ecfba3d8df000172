/*
 * Runs the Preferences activity under Robolectric and checks the ad entry: without a purchase,
 * both the full settings and one profile's settings (id extra 2) contain an AdPreference, and the
 * full screen's view tree holds an AdView; with mAppPurchase true, neither screen has one.
 */
package sk.renvavia.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static sk.renvavia.profiler.Ui.app;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    @After
    public void tearDown() {
        // mAppPurchase is static, so it is reset after each test to keep paidSettingsShowNoAd from
        // affecting later tests.
        Profile.mAppPurchase = false;
    }

    private static Preferences settings(Intent intent) {
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    /**
     * Looks only at the direct children of the group, so an entry inside a nested screen is not
     * found.
     */
    private static AdPreference adEntry(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof AdPreference) return (AdPreference) p;
        }
        return null;
    }

    @Test
    public void unpaidSettingsShowAdEntryAndBanner() {
        Preferences all = settings(new Intent(app(), Preferences.class));
        AdPreference entry = adEntry(all.getPreferenceScreen());
        // Building the entry's view runs AdPreference.onCreateView, which must put the AdView
        // first in admob_layout.
        View entryView = entry.getView(null, all.getListView());
        assertEquals(AdView.class, ((android.view.ViewGroup) entryView.findViewById(R.id.admob_layout)).getChildAt(0).getClass());
        assertNotNull(Ui.findOf(all.getWindow().getDecorView(), AdView.class));

        Preferences one = settings(new Intent(app(), Preferences.class).putExtra("id", 2));
        assertNotNull(adEntry(one.getPreferenceScreen()));
    }

    @Test
    public void paidSettingsShowNoAd() {
        Profile.mAppPurchase = true;
        Preferences all = settings(new Intent(app(), Preferences.class));
        assertNull(adEntry(all.getPreferenceScreen()));
        assertNull(Ui.findOf(all.getWindow().getDecorView(), AdView.class));
        Preferences one = settings(new Intent(app(), Preferences.class).putExtra("id", 2));
        assertNull(adEntry(one.getPreferenceScreen()));
    }
}
