package com.solnorel.kicau25.id;

final class TrackInfoRunnable implements Runnable {

	final Audio294999 owner;

	final AudioItem item;

	TrackInfoRunnable(Audio294999 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissForegroundProgressIndicator();

		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoAbbreviatedDescription();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // Track info dialog.
	}
}
