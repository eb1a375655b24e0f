package com.solnorel.kicau25.id;

final class Audio294982$16 implements MetadataTask.AudioItemListener {
    final Audio294982 this$0;
    final AudioItem val$item;

    Audio294982$16(Audio294982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio294982.showTrackInfo(this.this$0, this.val$item, info);
    }
   
    @Override
    public final void onMetadataError(String message, int code) {
        switch (code) {
        // Only codes -3 and -1 are kept in lastError. Other error codes are ignored.
        case -3:
        case -1:
            this.this$0.lastError = message;
            break;
        }
    }
}
