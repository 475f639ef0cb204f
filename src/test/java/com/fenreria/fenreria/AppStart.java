package com.fenreria.fenreria;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenreria.fenreria.activity.HomeActivity;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README: mvn -B test -Dtest=AppStart): the stand-in server
 * is up (AppTestCase), the launcher activity starts under Robolectric with FenreriaApp, and what
 * the first screen shows is printed once the start-up chain has loaded the home tabs.
 */
public class AppStart extends AppTestCase {
    @Test
    public void start() throws Exception {
        HomeActivity home = startApp();
        System.out.println("== " + home.getClass().getSimpleName() + " against " + server.port());
        print(home.getWindow().getDecorView());
        System.out.println("== and on top of it, for a first run: "
                + shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
