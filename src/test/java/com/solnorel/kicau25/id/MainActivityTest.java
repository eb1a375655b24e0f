/*
 * Checks that MainActivity lists one row per entry in its SCREENS array, with the title from
 * TITLES at the same index, and that tapping each row starts the activity class at that index.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsEveryScreenInTheBuildAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListAdapter adapter = launcher.getListView().getAdapter();
        // SCREENS and TITLES are read by index together, so the two arrays must be the same
        // length.
        assertEquals(MainActivity.SCREENS.length, adapter.getCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            assertEquals(launcher.getString(MainActivity.TITLES[i]), adapter.getItem(i));
            shadowOf(launcher.getListView()).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own tap.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }
}
