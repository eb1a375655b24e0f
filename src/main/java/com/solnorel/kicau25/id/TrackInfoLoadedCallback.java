package com.solnorel.kicau25.id;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio294966 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio294966 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio294966.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            // Without track info the fields are blanked, so nothing from an earlier track is
            // shown.
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio294966.access$5100(this.outer);
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this.outer.showingTrackInfo = true;
        Audio294966.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
