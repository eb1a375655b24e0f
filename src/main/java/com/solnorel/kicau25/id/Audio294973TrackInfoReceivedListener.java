package com.solnorel.kicau25.id;

/**
 * A {@link TrackInfoListener} which shows the track info dialog for the item.
 */
final class Audio294973TrackInfoReceivedListener implements TrackInfoListener {
	final Audio294973 outer;
	final AudioItem item;

	Audio294973TrackInfoReceivedListener(Audio294973 audio294973, AudioItem audioItem) {
		outer = audio294973;
		item = audioItem;
	}

	/**
	 * Called with the {@link TrackInfo} retrieved for the item.
	 * @param info the info for the item, or null if none was retrieved
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Old fields are cleared before this item's are filled in, so values from a previous item
		// never show.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			// Empty strings rather than nulls are used when no info came back.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before showDialog so the flag is already true while the dialog is up.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
