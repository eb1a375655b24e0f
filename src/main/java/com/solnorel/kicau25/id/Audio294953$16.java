package com.solnorel.kicau25.id;

final class Audio294953$16 implements ShoutcastInfoLoader.ItemCallback {
	final AudioItem item;
	final Audio294953 activity;
	
	Audio294953$16(Audio294953 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onResponse(String response, int code) {
		// Only codes -3 and -1 store the raw response; other codes leave lastHtml unchanged.
		if((code == -3) || (code == -1)) {
			this.activity.lastHtml = response;
		}
	}
}
