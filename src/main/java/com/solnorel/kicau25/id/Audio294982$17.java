package com.solnorel.kicau25.id;

final class Audio294982$17 implements TrackInfoCallback {
    final Audio294982 this$0;
    final AudioItem val$item;

    Audio294982$17(Audio294982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and refills the track-info fields. When trackInfo is null, artist,
        // album and year become empty strings. The title and description always come from the
        // item.
        this.this$0.removeDialog(3);
        Audio294982.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio294982.prepareTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Runs after the fields are filled and showingTrackInfo is set, and before dialog 2 is
        // shown.
        Audio294982.updateTrackInfoState(this.this$0);
        this.this$0.showDialog(2);
    }
}
