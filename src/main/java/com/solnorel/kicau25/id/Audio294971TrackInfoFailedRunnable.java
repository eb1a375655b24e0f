package com.solnorel.kicau25.id;

/**
 * internal class that shows the track info dialog with only the audio item's details
 */
final class Audio294971TrackInfoFailedRunnable implements Runnable {
	final Audio294971 audio;
	final AudioItem item;

	Audio294971TrackInfoFailedRunnable (Audio294971 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}
		 
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;											
		audio.showDialog(2);									// create the dialog
	}		 
}
