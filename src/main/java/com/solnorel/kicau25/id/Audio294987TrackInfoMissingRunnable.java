/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; the activity's
 * track info fields and task stay unchanged.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class Audio294987TrackInfoMissingRunnable implements Runnable {

	final Audio294987 outer;
	
	Audio294987TrackInfoMissingRunnable(Audio294987 activity) {
		outer = activity;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
