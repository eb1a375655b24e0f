package com.solnorel.kicau25.id;

final class Audio294959TrackInfoFailedRunnable implements Runnable {

	final Audio294959 audio;
	final AudioItem item;
	
	Audio294959TrackInfoFailedRunnable(Audio294959 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description. All looked-up fields are
		// blanked.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
