/*
 * Copies a TrackInfo lookup's result for one item into the owner's track-info fields and shows
 * dialog 2. The title and description always come from the item.
 */
package com.solnorel.kicau25.id;

final class Audio294998TrackInfoReceivedListener implements TrackInfoListener {
    final Audio294998 owner;
    final AudioItem item;

    Audio294998TrackInfoReceivedListener(final Audio294998 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Drops the owner's references to the finished lookup and its item.
        this.owner.metadataLoader = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;

        // With a null TrackInfo, artist, album and year become empty strings, the same as in
        // Audio294998TrackInfoFailedRunnable.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
