package com.solnorel.kicau25.id;

/**
 * What AudioCacheService offers its bound clients. Every method takes the URI the audio was (or is
 * to be) downloaded from, which is the key of the cache map.
 */
public interface CacheConnection {
    String getCachePath(String fromUri);

    boolean isInCache(String fromUri);

    boolean isTracked(String fromUri);

    CacheItem getItem(String fromUri);

    boolean deleteCached(String fromUri);

    void cancelDownload(String fromUri);

    boolean queueDownload(String fromUri);
}
