/*
 * Forwards a shoutcast fetch result for one item to Audio294984: info goes to showTrackInfo, while
 * html from errors -3 and -1 is kept in lastBadHtml.
 */
package com.solnorel.kicau25.id;

final class Audio294984ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
    final Audio294984 this$0;
    final AudioItem val$item;

    Audio294984ShoutcastInfoListener(Audio294984 paramAudio294984, AudioItem paramAudioItem) {
        this.this$0 = paramAudio294984;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, paramShoutcastInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Other error codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.this$0.lastBadHtml = paramString;
    }
}
