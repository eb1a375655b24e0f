/*
 * Relays a shoutcast info fetch result for one audio item to its Audio294971 screen: success goes
 * to showTrackInfo, and error codes -3 and -1 keep the returned html.
 */
package com.solnorel.kicau25.id;

/**
 * internal class for handling callbacks from a shoutcast info fetch
 */
final class Audio294971ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
	final Audio294971 audio;
	final AudioItem item;

	Audio294971ShoutcastInfoListener (Audio294971 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
		
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Other codes leave lastHtmlSeen unchanged.
		switch (responseCode) {
			case -3:
			case -1:
				audio.lastHtmlSeen = html;
				break;
			default:
				break;
		}
	
	}
}
