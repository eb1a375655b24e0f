package com.solnorel.kicau25.id;

final class Audio294935TrackInfoReceivedListener
	implements TrackInfoListener {
	final Audio294935 activity;
	final AudioItem item;

	Audio294935TrackInfoReceivedListener(Audio294935 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Null track info blanks the track fields so values from an earlier item are not shown.
		if (trackInfo != null) {
			this.activity.trackInfoYear = trackInfo.year;
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
		} else {
			this.activity.trackInfoYear = "";
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Dialog 2 opens only after every field is set and showingTrackInfo is true.
		this.activity.showDialog(2);
	}
}
