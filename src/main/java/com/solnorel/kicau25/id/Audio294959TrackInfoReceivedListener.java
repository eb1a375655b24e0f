package com.solnorel.kicau25.id;

final class Audio294959TrackInfoReceivedListener implements TrackInfoListener {

	final Audio294959 audio;
	final AudioItem item;
	
	Audio294959TrackInfoReceivedListener(Audio294959 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Without info, artist, album and year are blanked so no values from a previous track
		// remain.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Every field is set, and the scroll reset, before dialog 2 reads them.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
