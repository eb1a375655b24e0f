/*
 * Fills the track-info fields with only the item's title and description, clears the pending
 * lookup, and shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class Audio294987TrackInfoFailedRunnable implements Runnable {

	final Audio294987 outer;
	final AudioItem item;
	
	Audio294987TrackInfoFailedRunnable(Audio294987 activity,final AudioItem item) {
		outer = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// Artist, album, year and the Shoutcast text are blanked, so values from an earlier track
		// are not shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
