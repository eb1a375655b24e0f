package com.solnorel.kicau25.id;

final class Audio294953$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio294953 activity;
	
	Audio294953$17(Audio294953 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoViews();
		this.activity.infoTitle = this.item.title;
		// Null info blanks artist, album and year, so values from a previously shown item are not
		// kept.
		if(info != null) {
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoYear = info.year;
		}
		else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}

		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.trackInfoShowing = true;
		// The fields are filled before preparing and showing the dialog, so it shows the new
		// values.
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
