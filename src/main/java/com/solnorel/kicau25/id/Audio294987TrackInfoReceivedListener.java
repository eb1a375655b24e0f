/*
 * Fills the activity's track-info fields for one item from a TrackInfo lookup, clears the pending
 * lookup task and item, and shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class Audio294987TrackInfoReceivedListener implements TrackInfoListener {
	final Audio294987 outer;
	final AudioItem item;
	
	Audio294987TrackInfoReceivedListener(Audio294987 activity,final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null TrackInfo gives empty artist, album and year, the same text
		// Audio294987TrackInfoFailedRunnable sets.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";						
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields must be filled before dialog 2 is shown.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
