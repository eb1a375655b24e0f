package com.solnorel.kicau25.id;

/**
 * Metadata callback tied to one activity and one audio item.
 */
final class Audio294943$16 implements MetadataTask.AudioItemListener
{

	Audio294943$16(Audio294943 audio294943, AudioItem audioitem)
	{
		activity = audio294943;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		Audio294943.access$3300(activity, item, shoutcastinfo);
	}

	@Override
	public final void onStatus(String html, int code)
	{
		// Only codes -3 and -1 keep the returned text
		if(code == -3 || code == -1)
		{
			// Other codes leave the previous lastHtml unchanged.
			activity.lastHtml = html;
		}
	}

	final Audio294943 activity;
	final AudioItem item;
}
