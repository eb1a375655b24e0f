/*
 * Called when a track-info lookup finishes: it closes dialog 3, clears the pending task and item,
 * fills the owner's track-info fields from the item and the result, and then shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audio294976 owner;
    private final AudioItem item;

    TrackInfoCallback(Audio294976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty, so the
        // item's title and description are shown either way.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
