package com.solnorel.kicau25.id;

/**
 * The statistics a SHOUTcast server gives for its stream. empty() is the one "no stream data"
 * instance; callers compare with it by reference.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 0 when the stream is offline.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The arguments come in the order of the server's 7.html fields.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @return the song now playing, never null
     */
    public String getSongTitle() {
        return songTitle;
    }
}
