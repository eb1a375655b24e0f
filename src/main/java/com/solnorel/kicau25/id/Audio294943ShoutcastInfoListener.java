package com.solnorel.kicau25.id;

/**
 * Metadata callback tied to one activity and one audio item.
 */
final class Audio294943ShoutcastInfoListener implements MetadataFetchTask.ItemCallback
{

	Audio294943ShoutcastInfoListener(Audio294943 audio294943, AudioItem audioitem)
	{
		activity = audio294943;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		activity.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the returned text
		if(code == -3 || code == -1)
		{
			// Other codes leave the previous lastBadHtml unchanged.
			activity.lastBadHtml = html;
		}
	}

	final Audio294943 activity;
	final AudioItem item;
}
