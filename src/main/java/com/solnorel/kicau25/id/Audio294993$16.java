package com.solnorel.kicau25.id;

/**
 * Sends fetched Shoutcast info to the activity's track display.
 */
final class Audio294993$16 implements ShoutcastInfoFetcher.ItemCallback {
	final Audio294993 audio;
	final AudioItem item;
	
	Audio294993$16(Audio294993 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.displayTrackInfo(item, info);
	}

	@Override
	public final void onError(String description, int error) {
		// Only errors -3 and -1 keep the description, stored as lastBadHtml. Other codes are
		// ignored.
		switch (error) {
		case -3 :
		case -1 : {
			audio.lastBadHtml = description;
		}
		}
	}
}
