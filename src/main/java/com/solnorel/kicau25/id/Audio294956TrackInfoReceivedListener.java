package com.solnorel.kicau25.id;

final class Audio294956TrackInfoReceivedListener implements TrackInfoListener {
    final Audio294956 outer;
    final AudioItem item;

    Audio294956TrackInfoReceivedListener(Audio294956 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Removes dialog 3 and shows dialog 2 when done. Audio294956TrackInfoFailedRunnable and
        // Audio294956TrackInfoMissingRunnable use the same dialog ids.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;

        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoYear = info.year;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoArtist = info.artist;
        } else {
            // Without info, the fields are blanked so the previous track's values are not shown.
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
