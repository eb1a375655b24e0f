package com.solnorel.kicau25.id;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file, and
 * answers SAVED or ERROR. It is started as a foreground service, so each start puts it in the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.solnorel.kicau25.id.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground services, on the channel AudioCacheService makes.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String answer = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, filename);
                answer = BROADCAST_SAVED;
            } catch (IOException e) {
                answer = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
