package com.solnorel.kicau25.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README): launches the launcher activity as
 * Android would and prints what its screen shows. Not a test (the suite skips it by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(launcher);
        String screen = System.getProperty("screen");
        if (screen != null) {
            // taps the launcher's entry of that number, as a user would
            for (int i = 0; i < MainActivity.SCREENS.length; i++) {
                if (MainActivity.SCREENS[i].getSimpleName().endsWith(screen)) {
                    shadowOf(launcher.getListView()).performItemClick(i);
                    Intent intent = shadowOf(launcher).getNextStartedActivity();
                    Activity opened = Robolectric.buildActivity(MainActivity.SCREENS[i].asSubclass(Activity.class), intent).setup().get();
                    host.run();
                    print(opened);
                }
            }
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
