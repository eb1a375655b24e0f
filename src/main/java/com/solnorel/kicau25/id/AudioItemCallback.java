/*
 * Receives metadata results for one item: Shoutcast info is handed to the owner's showTrackInfo,
 * and on error codes -3 and -1 the returned html is kept in the owner's lastBad7Html, while other
 * codes are ignored.
 */
package com.solnorel.kicau25.id;

final class AudioItemCallback
    implements MetadataFetchTask.ItemCallback
{

    final AudioItem item;
    final Audio294995 owner;

    AudioItemCallback(Audio294995 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
        {
            owner.lastBad7Html = html;
        }
    }
}
