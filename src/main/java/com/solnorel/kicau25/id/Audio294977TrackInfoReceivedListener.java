/*
 * Turns a track info lookup result for one item into Audio294977's track info fields and shows
 * dialog 2; a null result gives the same fields as the failure runnable, with only title and
 * description filled.
 */
package com.solnorel.kicau25.id;

final class Audio294977TrackInfoReceivedListener implements TrackInfoListener {
    final Audio294977 audio;
    final AudioItem item;
    
    Audio294977TrackInfoReceivedListener(final Audio294977 audio0, final AudioItem item0) {
        this.audio = audio0;
        this.item = item0;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo0) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Title and description always come from the item; only artist, album and year come from
        // the lookup.
        if(trackInfo0 != null) {
            this.audio.trackInfoArtist = trackInfo0.artist;
            this.audio.trackInfoAlbum = trackInfo0.album;
            this.audio.trackInfoYear = trackInfo0.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Set before the dialog is shown so it sees the loaded state.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
