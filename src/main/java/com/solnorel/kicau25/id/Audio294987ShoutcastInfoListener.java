/*
 * Hands a MetadataFetchTask result for one item to showTrackInfo, and keeps the error string in
 * lastBadHtml.
 */
package com.solnorel.kicau25.id;

final class Audio294987ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {

	final Audio294987 outer;
	final AudioItem item;
	
	Audio294987ShoutcastInfoListener(Audio294987 activity,final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);		
	}

	@Override
	public final void onError(String contentAsString, int status) {
		// -3 and -1 are PARSE_ERROR and NOT_FOUND. onShoutcastInfo with an empty info follows
		// onError either way.
		switch (status) {
		case -3:
		case -1:
			// remember the content received with these status codes
			outer.lastBadHtml = contentAsString;
			break;
		}
	}

}
