package com.solnorel.kicau25.id;

final class Audio294993$17 implements TrackInfoCallback {
	final Audio294993 audio;
	final AudioItem item;
	
	Audio294993$17(Audio294993 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * The field writes stay between unregisterEditTrackInfo and registerEditTrackInfo. A null info
	 * leaves artist, album and year empty rather than null. The dialog is prepared after the
	 * fields are filled.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		
		audio.unregisterEditTrackInfo();

		audio.trackInfoTitle = item.title;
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

		audio.registerEditTrackInfo();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		
	}
}
