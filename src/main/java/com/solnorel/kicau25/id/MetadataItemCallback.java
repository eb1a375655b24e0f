/*
 * Forwards metadata fetch results for one AudioItem to an Audio294958 activity: Shoutcast info is
 * shown for that item, and an error message is kept only for codes -3 and -1.
 */
package com.solnorel.kicau25.id;

final class MetadataItemCallback
implements MetadataFetchTask.ItemCallback
{
    final Audio294958 activity;
    final AudioItem item;
    
    MetadataItemCallback(Audio294958 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        this.activity.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(String message, int code)
    {
        if (code != -3 && code != -1)
        {
            return;
        }
        this.activity.lastBadHtml = message;
    }
}
