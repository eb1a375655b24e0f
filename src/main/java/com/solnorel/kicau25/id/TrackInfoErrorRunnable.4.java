package com.solnorel.kicau25.id;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio294980 owner;
	
	TrackInfoErrorRunnable(Audio294980 parent) {
		owner = parent; 
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 before showing the long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
