package com.solnorel.kicau25.id;

/**
 * One entry of the cache map: the URI it was downloaded from, the local file, its state, whether the
 * file is downloaded, and the playback position. The map changes the fields from several threads.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String uri;
    public volatile CacheState state = CacheState.NONE;
    public volatile boolean cached;
    /** The full path of the local file, empty until a download is queued. */
    public volatile String fileName = "";
    /** The playback position, in ms. */
    public volatile int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * The item of a URI that the map does not track.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
