package com.solnorel.kicau25.id;

/** Receives the Shoutcast info of a track, or the reason it could not be fetched. */
final class Audio294991ShoutcastInfoListener implements MetadataFetchTask.ItemCallback
{

    final Audio294991 audio;
    final AudioItem   item;

    Audio294991ShoutcastInfoListener(final Audio294991 listView, final AudioItem audioItem)
    {
        audio = listView;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String cause, int responseCode)
    {
        // Only response codes -3 and -1 record the cause in lastFailedUrl. All other errors are
        // ignored without feedback.
        if ((responseCode == -3)
                || (responseCode == -1))
        {
            audio.lastFailedUrl = cause;
        }
    }
}
