package com.solnorel.kicau25.id;

/**
 * How the screens play audio: streamed by the playback service.
 */
public enum PlayerType {
    STREAM
}
