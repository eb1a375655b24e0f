package com.solnorel.kicau25.id;

/**
 * Shows the metadata of the {@link AudioItem} in the track info dialog.
 */
final class TrackInfoLoadedListener implements com.solnorel.kicau25.id.TrackInfoListener {
    final com.solnorel.kicau25.id.AudioItem item;
    final com.solnorel.kicau25.id.Audio294979 outer;

    /**
     * A null trackInfo blanks artist, album and year so nothing from an earlier item stays shown.
     * Fields are set before dialog 2, which displays them, is shown.
     */
    @Override
    public final void onTrackInfo(com.solnorel.kicau25.id.TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, since this callback carries no shoutcast data.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    TrackInfoLoadedListener(com.solnorel.kicau25.id.Audio294979 audio294979, com.solnorel.kicau25.id.AudioItem mediaItem) {
        outer = audio294979;
        item = mediaItem;
    }
}
