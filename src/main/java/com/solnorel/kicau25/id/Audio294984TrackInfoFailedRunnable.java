/*
 * Runnable that shows Audio294984's track info dialog 2 with only the item's title and
 * description, after it dismisses dialog 3 and clears pendingTask and pendingItem.
 */
package com.solnorel.kicau25.id;

final class Audio294984TrackInfoFailedRunnable implements Runnable {
    final Audio294984 this$0;
    final AudioItem val$item;

    Audio294984TrackInfoFailedRunnable(Audio294984 paramAudio294984, AudioItem paramAudioItem) {
        this.this$0 = paramAudio294984;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Artist, album, year and shoutcast are set to empty strings, so no earlier item's values
        // remain in these fields.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
