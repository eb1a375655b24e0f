package com.solnorel.kicau25.id;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
    final Audio294958 activity;
    
    TrackInfoErrorRunnable(Audio294958 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
