/*
 * Receives the result of a shoutcast metadata fetch for one item: success hands the info and the
 * stored item to Audio294982.showTrackInfo, and certain failures keep the returned text.
 */
package com.solnorel.kicau25.id;

final class Audio294982ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
    final Audio294982 this$0;
    final AudioItem val$item;

    Audio294982ShoutcastInfoListener(Audio294982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }
   
    @Override
    public final void onError(String message, int code) {
        switch (code) {
        // Only codes -3 and -1 are kept in lastBadHtml. Other error codes are ignored.
        case -3:
        case -1:
            // Each matching error overwrites the previous value.
            this.this$0.lastBadHtml = message;
            break;
        }
    }
}
