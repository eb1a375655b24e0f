package com.solnorel.kicau25.id;

/**
 * Told by an AudioCacheMap of every state it sets on an item.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState newState);
}
