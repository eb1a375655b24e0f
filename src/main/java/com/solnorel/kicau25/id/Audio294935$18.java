package com.solnorel.kicau25.id;

final class Audio294935$18
	implements Runnable {
	final Audio294935 activity;
	final AudioItem item;

	Audio294935$18(Audio294935 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTask();
		this.activity.resetTrackInfoViews();
		this.activity.infoItemTitle = this.item.title;
		this.activity.infoTrackTitle = "";
		this.activity.infoTrackArtist = "";
		this.activity.infoTrackAlbum = "";
		this.activity.infoNotes = "";
		this.activity.infoItemDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
