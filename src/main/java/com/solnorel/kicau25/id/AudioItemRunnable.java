/*
 * Opens dialog 2 for one item with only its title and description, matching what
 * AudioItemInfoListener does for null info: dialog 3 is removed, the pending task and item are
 * cleared, the other fields are blanked and the scroll is reset.
 */
package com.solnorel.kicau25.id;

final class AudioItemRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio294995 owner;

    AudioItemRunnable(Audio294995 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
        Audio294995 titleTarget;
        String title = item.title;
        titleTarget = owner;
        titleTarget.trackInfoTitle = title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        Audio294995 descriptionTarget = owner;
        String description = item.description;
        descriptionTarget.trackInfoDescription = description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
