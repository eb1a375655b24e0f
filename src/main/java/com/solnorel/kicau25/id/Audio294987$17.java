package com.solnorel.kicau25.id;

final class Audio294987$17 implements TrackInfoCallback {
	final Audio294987 outer;
	final AudioItem item;
	
	Audio294987$17(Audio294987 activity,final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// With no info, artist, album and year are blanked so values from the previous track are
		// not shown.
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
		// The fields must be filled before the views are updated and dialog 2 is shown.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.dismissPlaylistDialog();
		outer.showDialog(2);
	}

}
