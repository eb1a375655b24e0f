/*
 * Handles the result of a track-info request for one AudioItem. It closes dialog 3, clears the
 * owner's pending task and item, and copies the item's title and description plus any returned
 * artist, album and year into the owner. It then opens dialog 2 to show them.
 */
package com.solnorel.kicau25.id;

final class TrackInfoResponseListener implements TrackInfoListener
{
    final Audio294997 owner;
    final AudioItem   item;


    TrackInfoResponseListener(final Audio294997 parent, final AudioItem audioItem)
    {
        owner = parent;
        item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        owner.infoTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with an empty artist, album and year, so only the
        // item's own title and description appear.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;

            owner.trackInfoAlbum = trackInfo.album;

            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";

            owner.trackInfoAlbum = "";

            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // The scroll position is reset so each new info dialog starts at the top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
