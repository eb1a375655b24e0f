/*
 * Resets the owner's track-info fields to the item's title and description, blanks artist, album,
 * year and Shoutcast text, and scrolls to the top, after closing dialog 3 and clearing the pending
 * task, then shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class ShowTrackRunnable implements Runnable {
    private final Audio294976 owner;
    private final AudioItem item;

    ShowTrackRunnable(Audio294976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
