package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294935TrackInfoMissingRunnable
	implements Runnable {
	final Audio294935 activity;

	Audio294935TrackInfoMissingRunnable(Audio294935 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
