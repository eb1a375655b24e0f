package com.solnorel.kicau25.id;

/**
 * Fills the track info fields from the lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audio294943TrackInfoReceivedListener
	implements TrackInfoListener
{

	Audio294943TrackInfoReceivedListener(Audio294943 audio294943, AudioItem audioitem)
	{
		activity = audio294943;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping the previous track's
		// values.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared here, whatever the result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio294943 activity;
	final AudioItem item;
}
