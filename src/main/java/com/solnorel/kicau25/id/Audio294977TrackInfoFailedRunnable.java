/*
 * Runnable that fills Audio294977's track info fields from the item alone, with artist, album,
 * year and shoutcast blanked, then shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class Audio294977TrackInfoFailedRunnable implements Runnable {
    final Audio294977 audio;
    final AudioItem item;
    
    Audio294977TrackInfoFailedRunnable(final Audio294977 audio0, final AudioItem item0) {
        this.audio = audio0;
        this.item = item0;
    }
    
    @Override
    public final void run() {
        // Clearing infoTask and pendingInfoItem drops the screen's hold on the finished lookup
        // before the fallback details are filled in.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
