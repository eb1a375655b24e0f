/*
 * Passes a metadata fetch result for one audio item to the Audio294979 object: Shoutcast info is
 * shown for that item, and error codes -3 or -1 record the failing URL in lastBadHtml.
 */
package com.solnorel.kicau25.id;

final class PlaybackListener implements com.solnorel.kicau25.id.MetadataFetchTask.ItemCallback {
    final com.solnorel.kicau25.id.AudioItem item;
    final com.solnorel.kicau25.id.Audio294979 outer;

    @Override
    public final void onShoutcastInfo(com.solnorel.kicau25.id.ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }
    @Override
    public final void onError(String httpUrl, int statusCode) {
        if(statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = httpUrl;
        }
    }

    PlaybackListener(com.solnorel.kicau25.id.Audio294979 audio294979, com.solnorel.kicau25.id.AudioItem mediaItem) {
        outer = audio294979;
        item = mediaItem;
    }
}
