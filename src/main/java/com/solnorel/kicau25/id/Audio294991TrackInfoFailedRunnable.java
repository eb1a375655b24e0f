package com.solnorel.kicau25.id;

final class Audio294991TrackInfoFailedRunnable implements Runnable
{
    final Audio294991 audio;
    final AudioItem   item;

    Audio294991TrackInfoFailedRunnable(Audio294991 audio,
            AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // This shows the same dialog as the track info callback, but with only the title and
        // description.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
