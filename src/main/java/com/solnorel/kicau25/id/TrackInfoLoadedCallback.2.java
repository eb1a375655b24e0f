package com.solnorel.kicau25.id;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audio294980 owner;
	
	TrackInfoLoadedCallback(Audio294980 parent, AudioItem newItem) {
		owner = parent; 
		item = newItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		Audio294980.stopBlinking(owner);
        owner.trackInfoTitle = item.title;
        // Blank strings replace missing info so values from an earlier track are not shown.
        if ( trackInfo != null ) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio294980.refreshList(owner);
        // All fields are set before showDialog(2), since the dialog is shown with whatever they
        // hold then.
        owner.showingTrackInfo = true;
        Audio294980.showRefreshSpinner(owner);
        owner.showDialog(2);
        
	}
}
