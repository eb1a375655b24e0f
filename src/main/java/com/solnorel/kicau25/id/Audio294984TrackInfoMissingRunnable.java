/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched;
 * it captures only the activity and leaves the track info fields as they were.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294984TrackInfoMissingRunnable implements Runnable {
    final Audio294984 this$0;

    Audio294984TrackInfoMissingRunnable(Audio294984 paramAudio294984) {
        this.this$0 = paramAudio294984;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
