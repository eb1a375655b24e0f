package com.solnorel.kicau25.id;

/**
 * Passes metadata results for one item back to the activity.
 */
final class Audio294935ShoutcastInfoListener
	implements MetadataFetchTask.ItemCallback {
	final Audio294935 activity;
	final AudioItem item;

	Audio294935ShoutcastInfoListener(Audio294935 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = html;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		this.activity.showTrackInfo(this.item, shoutcastInfo);
	}
}
