/*
 * Runnable that shows the track-info dialog for an item without fetched metadata: it closes dialog
 * 3, clears the owner's pending lookup, fills title and description from the item, blanks the
 * other fields, then opens dialog 2.
 */
package com.solnorel.kicau25.id;

final class TrackInfoFallback implements Runnable {

    private final Audio294985 owner;

    private final AudioItem item;

    TrackInfoFallback(final Audio294985 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a lookup that returns null info.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Opened last, so dialog 2 reads the field values set above.
        owner.showDialog(2);
    }

}
