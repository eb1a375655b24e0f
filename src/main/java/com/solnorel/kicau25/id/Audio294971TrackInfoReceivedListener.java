package com.solnorel.kicau25.id;

/**
 * internal class for handling track info callbacks
 */
final class Audio294971TrackInfoReceivedListener implements TrackInfoListener {
	final Audio294971 audio;
	final AudioItem item;

	Audio294971TrackInfoReceivedListener (Audio294971 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	/**
	 * Both branches fill the same fields and show dialog 2. A null result only blanks artist,
	 * album and year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo musicInfo) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		if (musicInfo != null) {
			// Set TrackInfo in Activity object and show it
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = musicInfo.artist;
			audio.trackInfoAlbum = musicInfo.album;
			audio.trackInfoYear = musicInfo.year;
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.trackInfoShowing = true;
			audio.showDialog(2);	// create the dialog
		} else {
			// Set what little we have.
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.trackInfoShowing = true;
			audio.showDialog(2);	// create the dialog
		}
	}

}
