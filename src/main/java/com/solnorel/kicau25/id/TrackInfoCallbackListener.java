/*
 * Fills the owner's track-info fields from a lookup result and the bound item, clears the pending
 * lookup, then shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class TrackInfoCallbackListener implements TrackInfoListener {

	private final AudioItem item;

	final Audio294999 owner;

	TrackInfoCallbackListener(Audio294999 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Dialog 3 and the pending lookup are cleared first, then the track info dialog is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with an empty artist, album and year, while the
		// title and description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset so the dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2); // Track info dialog.
	}
}
