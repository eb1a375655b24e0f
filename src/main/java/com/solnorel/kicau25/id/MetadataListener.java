package com.solnorel.kicau25.id;

/**
 * Passes metadata results for one item to the owner, with that item attached.
 */
final class MetadataListener implements MetadataTask.AudioItemListener
{
    final Audio294997 owner;
    final AudioItem item;


    MetadataListener(final Audio294997 parent, final AudioItem audioItem)
    {
        owner = parent;
        item = audioItem;
    }


    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        owner.onShoutcastInfo(item, shoutcastInfo);
    }


    @Override
    public final void onError(String html, int code)
    {
        // only these two error codes carry the offending response text
        switch(code)
        {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;

            // Other codes are dropped, and lastBadHtml keeps its previous value.
            default:
                break;
        }
    }
}
