package com.solnorel.kicau25.id;

final class TrackInfoFallback implements Runnable {

    private final Audio294985 owner;

    private final AudioItem item;

    TrackInfoFallback(final Audio294985 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a lookup that returns null info, except refreshControls() runs before
        // showingTrackInfo is set.
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.refreshControls();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
