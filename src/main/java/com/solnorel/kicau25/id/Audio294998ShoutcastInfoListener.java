/*
 * Hands a MetadataFetchTask result for one item to the owner's showTrackInfo, and records the
 * error string for NOT_FOUND (-1) and PARSE_ERROR (-3).
 */
package com.solnorel.kicau25.id;

final class Audio294998ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
    final Audio294998 owner;
    final AudioItem item;

    Audio294998ShoutcastInfoListener(final Audio294998 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the HTML; other codes leave lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            // MetadataFetchTask passes the URL it was executed with as this string.
            this.owner.lastBadHtml = s;
        }
    }
}
