package com.solnorel.kicau25.id;

/**
 * Dismisses the loading dialog and shows the track item's title and
 * description in the track info dialog.
 */
final class TrackInfoRunnable implements Runnable {
    private final com.solnorel.kicau25.id.AudioItem item;
    private final com.solnorel.kicau25.id.Audio294979 outer;

    /**
     * Clears every field except title and description so values from an earlier item do not
     * remain. The fields are filled before dialog 2 is shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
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

    TrackInfoRunnable(com.solnorel.kicau25.id.Audio294979 audio294979, com.solnorel.kicau25.id.AudioItem mediaItem) {
        outer = audio294979;
        item = mediaItem;
    }
}
