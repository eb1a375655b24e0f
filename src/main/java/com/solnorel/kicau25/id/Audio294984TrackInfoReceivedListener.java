/*
 * Fills the activity's track-info fields for one item from a TrackInfo lookup, then shows dialog 2
 * with them. The title and description always come from the item itself, while artist, album and
 * year come from the lookup.
 */
package com.solnorel.kicau25.id;

final class Audio294984TrackInfoReceivedListener implements TrackInfoListener {
    final Audio294984 this$0;
    final AudioItem val$item;

    Audio294984TrackInfoReceivedListener(Audio294984 paramAudio294984, AudioItem paramAudioItem) {
        this.this$0 = paramAudio294984;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo sets artist, album and year to empty strings, not null.
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This listener never fills the Shoutcast text.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
