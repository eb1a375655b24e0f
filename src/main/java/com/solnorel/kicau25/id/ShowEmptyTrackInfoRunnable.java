/*
 * Shows track info for an item that has no fetched metadata. It clears the owner's pending task,
 * copies the item's title and description, blanks the other fields, resets scrolling and replaces
 * dialog 3 with dialog 2.
 */
package com.solnorel.kicau25.id;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio294980 owner;
	
	ShowEmptyTrackInfoRunnable(Audio294980 parent, AudioItem newItem) {
		owner = parent; 
		item = newItem;
	}
	
	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
