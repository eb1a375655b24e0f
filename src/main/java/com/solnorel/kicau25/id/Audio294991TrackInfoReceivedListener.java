/*
 * Fills the activity's track-info fields for one item from a TrackInfo lookup and shows dialog 2.
 * The title and description always come from the item itself.
 */
package com.solnorel.kicau25.id;

final class Audio294991TrackInfoReceivedListener implements TrackInfoListener
{
    final Audio294991 audio;
    final AudioItem   item;

    Audio294991TrackInfoReceivedListener(final Audio294991 audio,
            AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // Drops the references to the finished lookup and its item.
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle       = item.title;

        // A null TrackInfo yields empty strings, not nulls, for artist, album and year.
        if (trackInfo != null)
        {
            audio.trackInfoArtist      = trackInfo.artist;
            audio.trackInfoAlbum       = trackInfo.album;
            audio.trackInfoYear        = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist      = "";
            audio.trackInfoAlbum       = "";
            audio.trackInfoYear        = "";
        }

        // The Shoutcast text is always blank on this path.
        audio.trackInfoShoutcast   = "";
        audio.trackInfoDescription = item.description;
        // The fields must be set before dialog 2 is shown, or it would show the old values.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
