package com.solnorel.kicau25.id;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles AudioCacheService's SET_DOWNLOADED request, for a download of a cache map file other than
 * the service's current one: marks the item downloaded in the map registered for that file, else in
 * the map read from the file, and saves it. Answers SAVED (echoing the request, autoplay included)
 * or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solnorel.kicau25.id.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.solnorel.kicau25.id.extra.KEY";
    static final String EXTRA_PATH = "com.solnorel.kicau25.id.extra.PATH";
    static final String BROADCAST_SAVED = "com.solnorel.kicau25.id.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String answer = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, request.getStringExtra(EXTRA_PATH));
            map.save(this, filename);
        } catch (IOException e) {
            answer = BROADCAST_ERROR;
        }
        Intent reply = new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
