/*
 * Handles a metadata fetch result for one item on the owner's behalf. On success it passes the
 * item and Shoutcast info to showTrackInfo; on an error it can only record the returned text in
 * lastBadHtml.
 */
package com.solnorel.kicau25.id;

final class TrackInfoItemCallback implements MetadataFetchTask.ItemCallback {

	final AudioItem item;
	final Audio294980 owner;
	
	TrackInfoItemCallback(Audio294980 parent, AudioItem newItem) {
		owner = parent; 
		item = newItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only these two error codes keep the returned text.
		switch ( errorCode ) {
			case -3:
			case -1:
				owner.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
}
