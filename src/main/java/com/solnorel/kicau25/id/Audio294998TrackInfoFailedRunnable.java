/*
 * Blanks the owner's track-info fields except the item's title and description, clears the pending
 * loader and item, and shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class Audio294998TrackInfoFailedRunnable implements Runnable {
    final Audio294998 owner;
    final AudioItem item;

    Audio294998TrackInfoFailedRunnable(final Audio294998 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the same dialog as Audio294998TrackInfoReceivedListener with no track info.
     */
    @Override
    public final void run() {
        // Dialog 3 closes first, and dialog 2 opens only after every field is set, in the same
        // order as the received listener.
        this.owner.removeDialog(3);
        this.owner.metadataLoader = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
