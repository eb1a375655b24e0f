package com.solnorel.kicau25.id;

final class MetadataItemCallback implements MetadataFetchTask.ItemCallback {
    final Audio294966 outer;
    final AudioItem item;

    MetadataItemCallback(Audio294966 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        Audio294966.access$3300(this.outer, this.item, shoutcastInfo);
    }

    /**
     * Only outcomes -3 and -1 store the HTML. Other outcomes leave the previous lastHtml in place.
     */
    @Override
    public final void onHtmlReceived(String html, int outcome) {
        if ((outcome == -3) || (outcome == -1))
            this.outer.lastHtml = html;
    }
}
