/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * owner's track-info fields and pending loader as they are.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294998TrackInfoMissingRunnable implements Runnable {
    final Audio294998 owner;

    Audio294998TrackInfoMissingRunnable(final Audio294998 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
