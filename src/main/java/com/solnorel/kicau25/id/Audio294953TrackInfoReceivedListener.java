package com.solnorel.kicau25.id;

final class Audio294953TrackInfoReceivedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio294953 activity;
	
	Audio294953TrackInfoReceivedListener(Audio294953 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Null info blanks artist, album and year, so values from a previously shown item are not
		// kept.
		if(info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// The fields are filled before preparing and showing the dialog, so it shows the new
		// values.
		this.activity.showDialog(2);
	}
}
