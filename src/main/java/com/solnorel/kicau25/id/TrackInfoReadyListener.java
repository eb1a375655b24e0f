package com.solnorel.kicau25.id;

final class TrackInfoReadyListener implements TrackInfoListener {

    private final Audio294985 owner;

    private final AudioItem item;

    TrackInfoReadyListener(final Audio294985 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Title and location always come from the item. A null info blanks artist, album and
        // genre. The fields are filled before updateTrackInfo() reads them.
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshControls();
        owner.showDialog(2);
    }

}
