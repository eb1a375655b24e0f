package com.solnorel.kicau25.id;

final class ShowTrackInfoRunnable
implements Runnable
{
    final Audio294958 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio294958 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio294958.access$5300(this.activity);
        Audio294958.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.comment = "";
        this.activity.trackUrl = this.item.url;
        Audio294958.access$5100(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
