/*
 * Shows track info dialog 2 for an item whose lookup failed, using only its title and description,
 * after closing dialog 3 and clearing the pending task and item.
 */
package com.solnorel.kicau25.id;

final class Audio294982TrackInfoFailedRunnable implements Runnable {
    final Audio294982 this$0;
    final AudioItem val$item;

    Audio294982TrackInfoFailedRunnable(Audio294982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fills in only the title and description from the item and blanks the rest.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // This is set before showDialog(2), so the flag is already true while the dialog is being
        // created.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
