package com.solnorel.kicau25.id;

final class Audio294949TrackInfoFailedRunnable implements Runnable {
    final Audio294949 activity;
    final AudioItem item;

    Audio294949TrackInfoFailedRunnable(Audio294949 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the track-info callback, but with no info at all: every field except
        // title and description is blanked.
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
