package com.solnorel.kicau25.id;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a failure message.
 */
final class Audio294943TrackInfoMissingRunnable
	implements Runnable
{

	Audio294943TrackInfoMissingRunnable(Audio294943 audio294943)
	{
		activity = audio294943;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio294943 activity;
}
