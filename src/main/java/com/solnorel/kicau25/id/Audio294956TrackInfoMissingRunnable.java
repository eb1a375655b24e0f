package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294956TrackInfoMissingRunnable implements Runnable {
    final Audio294956 outer;

    Audio294956TrackInfoMissingRunnable(Audio294956 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Only removes the dialog and shows the message. Playback is not touched.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
