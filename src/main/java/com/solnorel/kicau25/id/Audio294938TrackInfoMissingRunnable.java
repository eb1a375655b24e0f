package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294938TrackInfoMissingRunnable
	implements Runnable {
	final Audio294938 activity;

	Audio294938TrackInfoMissingRunnable(Audio294938 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
