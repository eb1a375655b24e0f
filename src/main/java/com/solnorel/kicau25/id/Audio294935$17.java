package com.solnorel.kicau25.id;

final class Audio294935$17
	implements TrackInfoCallback {
	final Audio294935 activity;
	final AudioItem item;

	Audio294935$17(Audio294935 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTask();
		this.activity.infoItemTitle = this.item.title;
		// Null track info blanks the track fields so values from an earlier item are not shown.
		if (trackInfo != null) {
			this.activity.infoTrackTitle = trackInfo.title;
			this.activity.infoTrackArtist = trackInfo.artist;
			this.activity.infoTrackAlbum = trackInfo.album;
		} else {
			this.activity.infoTrackTitle = "";
			this.activity.infoTrackArtist = "";
			this.activity.infoTrackAlbum = "";
		}
		this.activity.infoNotes = "";
		this.activity.infoItemDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoReady = true;
		this.activity.resetTrackInfoViews();
		// Dialog 2 opens only after every field is set and trackInfoReady is true.
		this.activity.showDialog(2);
	}
}
