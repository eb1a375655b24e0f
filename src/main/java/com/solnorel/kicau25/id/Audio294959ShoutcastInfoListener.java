package com.solnorel.kicau25.id;

final class Audio294959ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {

	final Audio294959 audio;
	final AudioItem item;
	
	Audio294959ShoutcastInfoListener(Audio294959 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onError(String result, int resultCode) {
		// Only result codes -3 and -1 keep the text. Other codes are ignored.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadHtml = result;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Shoutcast info is passed on unchanged with the item it was requested for.
		audio.showTrackInfo(item, info);
	}
}
