/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

	final Audio294999 owner;

	ToastRunnable(Audio294999 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
