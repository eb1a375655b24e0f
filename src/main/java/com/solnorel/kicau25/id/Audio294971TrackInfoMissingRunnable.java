package com.solnorel.kicau25.id;

import android.widget.Toast;

/**
 * internal class that reports that track info couldn't be fetched
 */
final class Audio294971TrackInfoMissingRunnable implements Runnable {
	final Audio294971 audio;

	Audio294971TrackInfoMissingRunnable (Audio294971 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		// Drops dialog 3 and shows a long toast; no track info fields change.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
