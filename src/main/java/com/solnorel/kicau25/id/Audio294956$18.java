package com.solnorel.kicau25.id;

final class Audio294956$18 implements Runnable {
    final Audio294956 outer;
    final AudioItem item;

    Audio294956$18(Audio294956 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Restarts playback before the fields are set. No metadata is available, so all track
        // fields are blanked.
        outer.stopPlayback();
        outer.startPlayback();

        outer.itemTitle = item.title;

        outer.trackTitle = "";
        outer.trackAlbum = "";
        outer.trackArtist = "";
        outer.trackComment = "";

        outer.itemDuration = item.duration;
        outer.updateTrackInfo();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
