package com.solnorel.kicau25.id;

final class Audio294949TrackInfoReceivedListener implements TrackInfoListener {
    final Audio294949 activity;
    final AudioItem item;

    Audio294949TrackInfoReceivedListener(Audio294949 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        // Always cleared, since this path supplies no Shoutcast data.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
