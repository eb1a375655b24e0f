package com.solnorel.kicau25.id;

/**
 * A {@link Runnable} which shows the track info dialog with only the item's title and
 * description.
 */
final class Audio294973TrackInfoFailedRunnable implements Runnable {
	final Audio294973 outer;
	final AudioItem item;

	Audio294973TrackInfoFailedRunnable(Audio294973 audio294973, AudioItem audioItem) {
		outer = audio294973;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fills the dialog as the TrackInfo listener does for null info, keeping only the item's
		// title and description.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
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
