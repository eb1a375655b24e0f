/*
 * Fills Audio294982's track fields from one item's lookup result and opens dialog 2, with the
 * scroll position reset to the top.
 */
package com.solnorel.kicau25.id;

final class Audio294982TrackInfoReceivedListener implements TrackInfoListener {
    final Audio294982 this$0;
    final AudioItem val$item;

    Audio294982TrackInfoReceivedListener(Audio294982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 goes, and the pending task and item are cleared, before dialog 2 is opened.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackTitle = this.val$item.title;
        // A null result blanks artist, album and year, so the previous track's values are not
        // kept.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }

        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
