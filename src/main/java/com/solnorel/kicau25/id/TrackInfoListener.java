package com.solnorel.kicau25.id;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the UI thread.
 */
public interface TrackInfoListener {
    /**
     * @param info the tags, or null when nothing was found
     */
    void onTrackInfo(TrackInfo info);
}
