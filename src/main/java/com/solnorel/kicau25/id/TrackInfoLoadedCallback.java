/*
 * Listener that, once track info arrives, clears the outer object's pending task and item and
 * copies in the item's title and description and the info's artist, album and year. It then
 * removes dialog 3 and shows dialog 2 with the scroll reset.
 */
package com.solnorel.kicau25.id;

final class TrackInfoLoadedCallback implements TrackInfoListener {
    final Audio294966 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio294966 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        // A null result blanks artist, album and year instead of failing.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
