package com.solnorel.kicau25.id;

final class Audio294956ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
    final Audio294956 outer;
    final AudioItem item;

    Audio294956ShoutcastInfoListener(Audio294956 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onError(String url, int index) {
        // Only the codes -3 and -1 store the stream URL
        switch (index) {
            case -3:
            case -1:
                // Any other code leaves the previous lastBadHtml unchanged.
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
    @Override
    public final void onShoutcastInfo(ShoutcastInfo val) {
        // Passes on the item captured when this callback was created.
        outer.showTrackInfo(item, val);
    }
}
