/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio295019 this$0;

	TrackInfoErrorTask(Audio295019 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
