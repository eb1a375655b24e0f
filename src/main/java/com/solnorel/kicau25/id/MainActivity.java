/*
 * Builds the launcher list from TITLES and maps a tapped row straight to the screen class at the
 * same index of SCREENS. The two arrays are parallel, and their order is the display order.
 */
package com.solnorel.kicau25.id;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by their titles and opens the one tapped. The screens
 * name it in R.array.activity_000_classes as their parent for Up navigation.
 */
public class MainActivity extends ListActivity {
    /**
     * Must match TITLES entry for entry; the order is not numeric (294966 follows 294973) and sets
     * the row order. Adding a screen needs an entry in both arrays at the same index.
     */
    static final Class<?>[] SCREENS = {
            Audio294935.class,
            Audio294938.class,
            Audio294943.class,
            Audio294949.class,
            Audio294953.class,
            Audio294956.class,
            Audio294958.class,
            Audio294959.class,
            Audio294971.class,
            Audio294973.class,
            Audio294966.class,
            Audio294976.class,
            Audio294977.class,
            Audio294979.class,
            Audio294980.class,
            Audio294982.class,
            Audio294984.class,
            Audio294985.class,
            Audio294987.class,
            Audio294991.class,
            Audio294993.class,
            Audio294995.class,
            Audio294997.class,
            Audio294998.class,
            Audio294999.class,
            Audio295019.class,
    };
    static final int[] TITLES = {
            R.string.Audio294935_activity_title,
            R.string.Audio294938_activity_title,
            R.string.Audio294943_activity_title,
            R.string.Audio294949_activity_title,
            R.string.Audio294953_activity_title,
            R.string.Audio294956_activity_title,
            R.string.Audio294958_activity_title,
            R.string.Audio294959_activity_title,
            R.string.Audio294971_activity_title,
            R.string.Audio294973_activity_title,
            R.string.Audio294966_activity_title,
            R.string.Audio294976_activity_title,
            R.string.Audio294977_activity_title,
            R.string.Audio294979_activity_title,
            R.string.Audio294980_activity_title,
            R.string.Audio294982_activity_title,
            R.string.Audio294984_activity_title,
            R.string.Audio294985_activity_title,
            R.string.Audio294987_activity_title,
            R.string.Audio294991_activity_title,
            R.string.Audio294993_activity_title,
            R.string.Audio294995_activity_title,
            R.string.Audio294997_activity_title,
            R.string.Audio294998_activity_title,
            R.string.Audio294999_activity_title,
            R.string.Audio295019_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is as long as TITLES, so a row beyond the end of SCREENS would throw
        // ArrayIndexOutOfBoundsException when tapped.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The row position equals the array index, because the adapter was filled in TITLES order;
        // e.g. row 10 opens Audio294966.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
