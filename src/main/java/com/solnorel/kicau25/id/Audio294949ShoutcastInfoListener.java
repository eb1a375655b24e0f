package com.solnorel.kicau25.id;

final class Audio294949ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
    final Audio294949 activity;
    final AudioItem item;

    Audio294949ShoutcastInfoListener(Audio294949 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response body. Any other error code is dropped.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = response;
        }

    }
}
