/*
 * Runs the app from its launcher intent and prints each screen it opens, showing visible buttons,
 * fields and text on standard output. When a username system property is set, it also fills in the
 * login, presses Login and opens whichever screen follows. If nothing follows, it prints the last
 * toast instead.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import dalvik.system.CloseGuard;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with the back-office stand-in: the launcher activity, through its MAIN/LAUNCHER intent.
 * mvn test -Dtest=Start [-Dusername=... -Dpassword=...]
 */
public class Start extends AppRun {

    @Test
    public void start() throws Exception {
        CloseGuard.setEnabled(false); // quiet the database's unclosed-cursor warnings
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is the one the package manager gives for the MAIN/LAUNCHER entry.
        Activity screen = open(launch);

        String username = System.getProperty("username");
        // Without -Dusername the run stops at the first screen. The password defaults to empty.
        if (username != null) {
            ((EditText) screen.findViewById(R.id.username)).setText(username);
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            click(screen, "Login");
            // Login ends when the screen finishes or a toast other than CONNECTING appears.
            waitFor(() -> screen.isFinishing() || !CONNECTING.equals(ShadowToast.getTextOfLatestToast()));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) open(next);
            else System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Builds whatever activity the intent's component names, runs it to the resumed state and
     * prints its view tree.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * Hidden views are skipped along with everything inside them. Button and EditText are tested
     * before TextView because both extend it. A TextView with no text prints nothing, and only
     * ViewGroups are walked further.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof EditText) {
            System.out.println(((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
