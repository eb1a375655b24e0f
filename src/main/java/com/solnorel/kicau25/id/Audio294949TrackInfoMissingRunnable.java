package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294949TrackInfoMissingRunnable implements Runnable {
    final Audio294949 activity;

    Audio294949TrackInfoMissingRunnable(Audio294949 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
