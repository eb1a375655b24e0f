/*
 * Runnable that removes dialog 3 on the outer object and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class ShowUnavailableTrackInfoTask implements Runnable {
    final Audio294966 outer;

    ShowUnavailableTrackInfoTask(Audio294966 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
