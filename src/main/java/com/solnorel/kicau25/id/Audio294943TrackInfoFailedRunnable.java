package com.solnorel.kicau25.id;

/**
 * Shows track info using only the item's title and description, with every other field blank.
 */
final class Audio294943TrackInfoFailedRunnable
	implements Runnable
{

	Audio294943TrackInfoFailedRunnable(Audio294943 audio294943, AudioItem audioitem)
	{
		activity = audio294943;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio294943 activity;
	final AudioItem item;
}
