package com.solnorel.kicau25.id;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Audio294985 owner;

    TrackInfoErrorRunnable(final Audio294985 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only closes the dialog and shows the toast; the track info fields are left untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
