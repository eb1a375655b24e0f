package com.solnorel.kicau25.id;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track file. Any field may be null.
 */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source.
     *
     * @return the tags, or null when the source has none
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        boolean found = info.title != null || info.artist != null || info.album != null
                || info.year != null;
        return found ? info : null;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // nothing is left to free
        }
    }
}
