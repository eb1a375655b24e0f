/*
 * Forwards a metadata fetch's Shoutcast info for its bound item to the owner, and on some errors
 * keeps the returned HTML on the owner.
 */
package com.solnorel.kicau25.id;

final class TrackInfoAudioItemListener implements MetadataFetchTask.ItemCallback {

	final AudioItem item;

	final Audio294999 owner;

	TrackInfoAudioItemListener(Audio294999 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		owner.showShoutcastTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String lastBadHtml, int errorCode) {
		// Only codes -3 and -1 keep the HTML; other errors are ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = lastBadHtml;
		}
	}
}
