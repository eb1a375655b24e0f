package com.solnorel.kicau25.id;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and tells the user that the track info
 * could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final com.solnorel.kicau25.id.Audio294979 outer;

    /**
     * Only removes dialog 3 and shows a long toast. The track info fields and showingTrackInfo
     * stay unchanged.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(com.solnorel.kicau25.id.Audio294979 mediaPlayerFire) {
        outer = mediaPlayerFire;
    }
}
