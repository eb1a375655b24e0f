package com.solnorel.kicau25.id;

/**
 * Shows the track info dialog using only the item's own title and description. Artist, album, year
 * and shoutcast are all empty.
 */
final class TrackInfoFallback implements Runnable
{
    final Audio294997  owner;
    final AudioItem item;


    TrackInfoFallback(Audio294997 parent, final AudioItem audioItem)
    {
        owner = parent;
        item = audioItem;
    }


    @Override final public void run()
    {
        owner.removeDialog(3);

        owner.initTrackInfoFields();

        owner.removeMessages();

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";

        owner.trackInfoAlbum = "";

        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.inflateTrackInfo();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
