/*
 * Runs the launcher and the info screen under Robolectric. The launcher must land on
 * SelectProfile, with the four seeded profiles in id order and Home marked current. The info
 * screen must show the version name, the version code and a change log that starts with that
 * version.
 */
package sk.renvavia.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.renvavia.profiler.Ui.app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherShowsOneButtonPerProfileWithCurrentHighlighted() throws Exception {
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof SelectProfile);
        assertEquals("[*] Home\n[ ] Car\n[ ] Office\n[ ] Meeting\n", StartApp.describe(activity));
    }

    @Test
    public void infoScreenShowsVersionChangeLogAndOpensStoreOnEveryTap() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferenceScreen info = (PreferenceScreen) settings.findPreference("info_screen");
        // Clicking the info_screen entry starts an activity; its intent is taken from the shadow
        // and used to build InfoActivity.
        info.performClick(settings.getPreferenceScreen());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();

        assertEquals("1.0", ((TextView) screen.findViewById(R.id.verName)).getText());
        assertEquals("1", ((TextView) screen.findViewById(R.id.verCode)).getText());
        assertTrue(((TextView) screen.findViewById(R.id.change_log)).getText().toString().startsWith("1.0\n"));
        // Two taps check that the store button starts a new view intent each time, since
        // getNextStartedActivity consumes one started intent per call.
        for (int tap = 0; tap < 2; tap++) {
            screen.findViewById(R.id.go_market).performClick();
            Intent market = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=sk.renvavia.profiler", market.getDataString());
        }
    }
}
