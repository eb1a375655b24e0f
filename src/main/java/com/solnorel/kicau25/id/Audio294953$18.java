package com.solnorel.kicau25.id;

final class Audio294953$18 implements Runnable {
	final AudioItem item;
	final Audio294953 activity;

	Audio294953$18(Audio294953 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same dialog swap as the track info callback, but with only the item's title and
		// description. Here the dialog is prepared before the fields are set.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoViews();
		this.activity.prepareTrackInfoDialog();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.trackInfoShowing = true;
		this.activity.showDialog(2);
	}
}
