package sk.renvavia.profiler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does: the launcher intent is resolved from the manifest and its
 * activity is started under Robolectric. Prints what the screen shows. README: the start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Started " + activity.getClass().getName()
                + " (" + activity.getTitle() + ")  [*] = current profile");
        System.out.println(describe(activity));
    }

    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** One line a profile button: its name, and [*] when highlighted as current. */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        ViewGroup grid = activity.findViewById(R.id.btn_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup button = (ViewGroup) grid.getChildAt(i);
            boolean current = shadowOf(button.getBackground()).getCreatedFromResId()
                    == R.drawable.textfield_search_empty_pressed;
            sb.append(current ? "[*] " : "[ ] ");
            for (int j = 0; j < button.getChildCount(); j++) {
                View child = button.getChildAt(j);
                if (child instanceof TextView) sb.append(((TextView) child).getText());
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
