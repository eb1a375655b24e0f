/*
 * Fills the owner's track-info fields for one item when its track info arrives: dialog 3 is
 * removed, the pending task and item are cleared, and dialog 2 opens showing the item's title and
 * description with the info's artist, album and year.
 */
package com.solnorel.kicau25.id;

final class AudioItemInfoListener
    implements TrackInfoListener
{

    final AudioItem item;
    final Audio294995 owner;

    AudioItemInfoListener(Audio294995 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2. The fields are all set before showDialog(2), so the views
     * show this item's values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
        Audio294995 titleTarget;
        String title = item.title;
        titleTarget = owner;
        titleTarget.trackInfoTitle = title;
        // Null info blanks artist, album and year, so no values from an earlier item stay in the
        // dialog; the Shoutcast field is cleared in both cases.
        if (trackInfo != null)
        {
            Audio294995 artistTarget = owner;
            String artist = trackInfo.artist;
            artistTarget.trackInfoArtist = artist;
            Audio294995 albumTarget = owner;
            String album = trackInfo.album;
            albumTarget.trackInfoAlbum = album;
            String year = trackInfo.year;
            owner.trackInfoYear = year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        Audio294995 descriptionTarget = owner;
        String description = item.description;
        descriptionTarget.trackInfoDescription = description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
