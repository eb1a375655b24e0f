package com.solnorel.kicau25.id;

final class Audio294953ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
	final AudioItem item;
	final Audio294953 activity;
	
	Audio294953ShoutcastInfoListener(Audio294953 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String response, int code) {
		// Only codes -3 and -1 store the raw response; other codes leave lastBadHtml unchanged.
		if((code == -3) || (code == -1)) {
			this.activity.lastBadHtml = response;
		}
	}
}
