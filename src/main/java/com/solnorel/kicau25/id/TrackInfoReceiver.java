package com.solnorel.kicau25.id;

final class TrackInfoReceiver
implements TrackInfoCallback
{
    final Audio294958 activity;
    final AudioItem item;
    
    TrackInfoReceiver(Audio294958 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // genre, so values from an earlier track are not kept.
        this.activity.removeDialog(3);
        Audio294958.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null)
        {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.genre = trackInfo.genre;
        }
        else
        {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        this.activity.comment = "";
        this.activity.trackUrl = this.item.url;
        Audio294958.access$5100(this.activity);
        // infoReady is set before showDialog(2) is called.
        this.activity.infoReady = true;
        Audio294958.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
