/*
 * Runnable that fills the outer object's track fields from the item alone, leaving artist, album,
 * year and shoutcast blank, clears the pending task and item, resets the scroll, then removes
 * dialog 3 and shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class ShowEmptyTrackInfoTask implements Runnable {
    final Audio294966 outer;
    final AudioItem item;

    ShowEmptyTrackInfoTask(Audio294966 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
