/*
 * Removes dialog 3 from the owning activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio294976 owner;

    TrackInfoErrorRunnable(Audio294976 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
