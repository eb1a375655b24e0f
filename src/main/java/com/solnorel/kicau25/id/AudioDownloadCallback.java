/*
 * Receives the results of a metadata fetch for one item, passes Shoutcast info to the owner's
 * showTrackInfo, and on errors -3 or -1 keeps the returned html in the owner's lastBadHtml.
 */
package com.solnorel.kicau25.id;

final class AudioDownloadCallback implements MetadataFetchTask.ItemCallback {
    private final Audio294976 owner;
    private final AudioItem item;

    AudioDownloadCallback(Audio294976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // only the error codes -3 and -1 keep the returned html
        if ((error == -3) || (error == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
