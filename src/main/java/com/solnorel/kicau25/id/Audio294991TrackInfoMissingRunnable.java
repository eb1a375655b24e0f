/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast. No track-info
 * fields are touched.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294991TrackInfoMissingRunnable implements Runnable
{
    final Audio294991 audio;

    Audio294991TrackInfoMissingRunnable(Audio294991 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
