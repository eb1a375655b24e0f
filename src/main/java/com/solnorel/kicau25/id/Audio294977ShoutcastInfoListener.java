/*
 * Passes shoutcast fetch results for one item to its Audio294977 screen, and stores the html of -3
 * and -1 errors in lastBadHtml.
 */
package com.solnorel.kicau25.id;

final class Audio294977ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
    final Audio294977 audio;
    final AudioItem item;
    
    Audio294977ShoutcastInfoListener(final Audio294977 audio0, final AudioItem item0) {
        this.audio = audio0;
        this.item = item0;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo0) {
        this.audio.showTrackInfo(this.item, shoutcastInfo0);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        switch(n) {
            case -3: 
            // After the store, control falls into default, which just returns; any other code
            // returns without touching lastBadHtml.
            case -1: {
                this.audio.lastBadHtml = s;
            }
            default: {
                return;
            }
        }
    }
}
