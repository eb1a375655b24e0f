package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294959TrackInfoMissingRunnable implements Runnable {

	final Audio294959 audio;
	
	Audio294959TrackInfoMissingRunnable(Audio294959 audio) { this.audio = audio; }
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast so it does not stay on screen after the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
