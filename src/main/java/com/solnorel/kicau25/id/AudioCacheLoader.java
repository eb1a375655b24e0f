/*
 * Runs on the IntentService worker thread, so requests queue and each is fully handled before the
 * next begins. Its reply is a local broadcast carrying the file name and the request's
 * merge-and-delete flag, so the receiver can tell which load finished and what to do with the
 * registered map.
 */
package com.solnorel.kicau25.id;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file for AudioCacheService, one request after the other, and registers the map
 * under the file's name before it answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.solnorel.kicau25.id.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.solnorel.kicau25.id.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.solnorel.kicau25.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        String answer;
        // FileNotFoundException is a subclass of IOException, so it must be caught first; in this
        // order a missing file answers FILE_NOT_FOUND rather than ERROR.
        try {
            // The map is registered only when load succeeds; on either failure putCacheMap is
            // never called.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            answer = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            answer = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            answer = BROADCAST_ERROR;
        }
        // Receivers' filters must list CATEGORY_DEFAULT, since a filter matches only if it holds
        // every category of the intent.
        Intent reply = new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag is answered with false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
