package com.solnorel.kicau25.id;

/**
 * A {@link MetadataFetchTask.ItemCallback} which shows the retrieved shoutcast info
 * for the item.
 */
final class Audio294973ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
	final Audio294973 outer;
	final AudioItem item;

	Audio294973ShoutcastInfoListener(Audio294973 audio294973, AudioItem audioItem) {
		outer = audio294973;
		item = audioItem;
	}
	/**
	 * Called when the {@link ShoutcastInfo} has been retrieved for the item.
	 * @param shoutcastInfo the info for the item
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only the responses for error codes -3 and -1 are kept.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Only the most recent matching response is kept. Each one overwrites the previous value.
		outer.lastBadHtml = html;
	}
}
