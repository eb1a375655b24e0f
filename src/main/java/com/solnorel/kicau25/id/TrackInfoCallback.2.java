package com.solnorel.kicau25.id;

/**
 * Fills the track info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio295019 this$0;
	final AudioItem item;

	TrackInfoCallback(Audio295019 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		
		Audio295019.clearTrackInfoState(this$0);

		this$0.trackInfoTitle = item.title;

		// With no result, artist, album and year are blanked rather than keeping earlier values.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		Audio295019.prepareTrackInfoDialog(this$0);
		
		this$0.showingTrackInfo = true;
		// Unlike ShowTrackDialogTask, this runs after the fields are filled.
		Audio295019.resetTrackInfoFields(this$0);
		this$0.showDialog(2);
	}
}
