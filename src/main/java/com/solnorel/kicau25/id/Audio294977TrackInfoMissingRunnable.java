/*
 * Closes dialog 3 on the owning Audio294977 and shows a long toast saying track info could not be
 * fetched.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294977TrackInfoMissingRunnable implements Runnable {
    final Audio294977 audio;
    
    Audio294977TrackInfoMissingRunnable(final Audio294977 audio0) {
        this.audio = audio0;
    }
    
    @Override
    public final void run() {
        // Track-info fields, infoTask and pendingInfoItem are left unchanged here.
        this.audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
