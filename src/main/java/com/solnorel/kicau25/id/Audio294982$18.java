package com.solnorel.kicau25.id;

final class Audio294982$18 implements Runnable {
    final Audio294982 this$0;
    final AudioItem val$item;

    Audio294982$18(Audio294982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fills in only the title and description from the item and blanks the rest.
        // updateTrackInfoState runs before the fields are set and showingTrackInfo becomes true.
        this.this$0.removeDialog(3);
        Audio294982.resetTrackInfo(this.this$0);
        Audio294982.updateTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio294982.prepareTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
