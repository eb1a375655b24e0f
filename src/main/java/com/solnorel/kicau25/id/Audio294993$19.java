package com.solnorel.kicau25.id;

final class Audio294993$19 implements Runnable {
	final Audio294993 audio;
	
	Audio294993$19(Audio294993 audio) {
		this.audio = audio;
	}
	
	/**
	 * Toast needs a thread with a Looper, so run this on the UI thread.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		(android.widget.Toast.makeText(
				audio, 
				R.string.unable_to_get_track_info, 
				android.widget.Toast.LENGTH_LONG))
			.show();
	}
}
