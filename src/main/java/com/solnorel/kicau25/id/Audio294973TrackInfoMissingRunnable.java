package com.solnorel.kicau25.id;

import android.widget.Toast;

/**
 * A {@link Runnable} which shows a toast stating that the current item's track info could not be
 * retrieved.
 */
final class Audio294973TrackInfoMissingRunnable implements Runnable {
	final Audio294973 outer;

	Audio294973TrackInfoMissingRunnable(Audio294973 audio294973) {
		outer = audio294973;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here as in the success paths, so it is closed however the lookup
		// ends.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
