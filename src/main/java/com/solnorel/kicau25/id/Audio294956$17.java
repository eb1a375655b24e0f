package com.solnorel.kicau25.id;

final class Audio294956$17 implements TrackInfoCallback {
    final Audio294956 outer;
    final AudioItem item;

    Audio294956$17(Audio294956 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Removes dialog 3 and shows dialog 2 when done. $18 and $19 use the same dialog ids.
        outer.removeDialog(3);
        outer.stopPlayback();

        outer.itemTitle = item.title;
        if (info != null) {
            outer.trackTitle = info.title;
            outer.trackAlbum = info.album;
            outer.trackArtist = info.artist;
        } else {
            // Without info, the fields are blanked so the previous track's values are not shown.
            outer.trackTitle = "";
            outer.trackAlbum = "";
            outer.trackArtist = "";
        }
        outer.trackComment = "";
        outer.itemDuration = item.duration;
        outer.updateTrackInfo();
        // Set before playback restarts, unlike $18, which restarts playback before setting the
        // track fields.
        outer.trackInfoLoaded = true;
        outer.startPlayback();
        outer.showDialog(2);
    }
}
