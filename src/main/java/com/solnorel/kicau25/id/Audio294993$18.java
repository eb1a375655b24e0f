package com.solnorel.kicau25.id;

	final class Audio294993$18 implements Runnable {
		final Audio294993 audio;
		final AudioItem item;
		
		Audio294993$18(Audio294993 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		/**
		 * Shows the track dialog with only title and description filled. Unlike $17,
		 * prepareTrackInfoDialog runs here before the fields are set.
		 */
		@Override
		public final void run() {
			audio.removeDialog(3);

			audio.unregisterEditTrackInfo();
			audio.prepareTrackInfoDialog();

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.registerEditTrackInfo();

			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
