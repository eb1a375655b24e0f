/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, without
 * touching the owner's pending task or track-info fields.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable
{

    final Audio294995 owner;

    TrackInfoFailureRunnable(Audio294995 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        int messageId = R.string.unable_to_get_track_info;
        Audio294995 activity = owner;
        Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
    }
}
