/*
 * Passes metadata results for one AudioItem to an Audio295019: track info goes to postTrackInfo,
 * and the html of an error is kept in lastBadHtml only when the status is -1 or -3.
 */
package com.solnorel.kicau25.id;

/* package */ final class AudioItemResultListener implements MetadataFetchTask.ItemCallback
{
	final Audio295019 this$0;
	final AudioItem val$item;

	/* package */ AudioItemResultListener(Audio295019 activity,
			AudioItem audioItem)
	{
		this$0 = activity;
		val$item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		this$0.postTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String html, int status)
	{
		switch (status) 
		{
		case -1:
			
		case -3:
			break;
			
		default:
			return;
		}
		
		this$0.lastBadHtml = html;
	}
}
