package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294953TrackInfoMissingRunnable implements Runnable {
	final Audio294953 activity;
	
	Audio294953TrackInfoMissingRunnable(Audio294953 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
