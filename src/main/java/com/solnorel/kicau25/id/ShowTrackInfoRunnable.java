/*
 * Resets the activity's track-info fields for one item, keeping its title and description and
 * blanking the rest, then removes dialog 3 and shows dialog 2 scrolled to the top.
 */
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
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
