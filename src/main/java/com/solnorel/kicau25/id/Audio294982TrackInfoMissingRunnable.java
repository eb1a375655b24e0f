/*
 * Runnable that dismisses Audio294982's dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294982TrackInfoMissingRunnable implements Runnable {
    final Audio294982 this$0;

    Audio294982TrackInfoMissingRunnable(Audio294982 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
