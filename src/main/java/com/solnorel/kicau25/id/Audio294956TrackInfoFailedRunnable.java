package com.solnorel.kicau25.id;

final class Audio294956TrackInfoFailedRunnable implements Runnable {
    final Audio294956 outer;
    final AudioItem item;

    Audio294956TrackInfoFailedRunnable(Audio294956 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        // No metadata is available, so all track fields are blanked.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;

        outer.trackInfoTitle = item.title;

        outer.trackInfoYear = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoArtist = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
