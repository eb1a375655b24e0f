/*
 * Runnable that removes dialog 3, clears the pending track-info task and item, and fills the track
 * info fields from the item's title and description with the rest blank. It then resets the scroll
 * position and shows dialog 2.
 */
package com.solnorel.kicau25.id;

final class ShowTrackDialogTask implements Runnable
{
	final Audio295019 this$0;
	final AudioItem val$item;

	ShowTrackDialogTask(Audio295019 activity, AudioItem audioItem)
	{
		this$0 = activity;
		val$item = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfoItem = null;

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		this$0.trackInfoScrollY = 0;
		
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
