/*
 * Launches MainActivity with and without a saved session and prints each screen as indented text
 * to standard output. screenText walks the decor view tree depth first through dump. Any view that
 * is not VISIBLE is skipped together with its whole subtree. Each TextView with text gets one
 * line, and an empty EditText shows its hint in brackets instead.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.util.Session;

import org.junit.Test;

/**
 * Starts the app as a phone would (Application, then the launcher activity) against the replacement
 * server, and prints what the screen shows. The README's start command runs this class.
 */
public class StartAppTest extends AppTestBase {

    @Test
    public void launcherShowsLoginForm() {
        MainActivity main = start(MainActivity.class);
        String screen = screenText(main);
        System.out.println("=== " + main.getClass().getSimpleName() + " ===\n" + screen);
        // The login screen shows the app version, and the login button is actually on screen, not
        // just present in the layout.
        assertTrue(screen, screen.contains("版本号 2.2.87"));
        assertTrue(screen, main.findViewById(R.id.btnLogin).isShown());
    }

    @Test
    public void savedSessionGoesStraightHome() throws Exception {
        registerAndLogin(newName("auto"), "secret1");
        MainActivity main = start(MainActivity.class);
        // With a saved session, MainActivity forwards to Home and finishes itself.
        Intent next = nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        HomeActivity home = start(HomeActivity.class, next);
        System.out.println("=== " + home.getClass().getSimpleName() + " ===\n" + screenText(home));
        assertTrue(Session.isLoggedIn());
    }

    /** The visible texts and hints of the activity's views, one a line, indented by depth. */
    static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        // Returning here, before any recursion, means children of a hidden group are skipped even
        // if they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // Only an empty EditText falls back to its hint. Other empty TextViews print nothing.
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty()) {
                // Each depth level adds two spaces, starting from 0 at the decor view, so a view
                // at depth 3 gets six spaces. Buttons print here too, because Button extends
                // TextView.
                out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(": ")
                        .append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
        }
    }
}
