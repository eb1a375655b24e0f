package com.solnorel.kicau25.id;

final class Audio294953TrackInfoFailedRunnable implements Runnable {
	final AudioItem item;
	final Audio294953 activity;

	Audio294953TrackInfoFailedRunnable(Audio294953 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same dialog swap as the track info callback, but with only the item's title and
		// description.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
