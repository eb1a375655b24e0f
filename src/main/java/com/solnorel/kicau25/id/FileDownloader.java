/*
 * Runs downloads that are requested through started-service commands, one at a time on a single
 * worker thread. onStartCommand records each requested URI and counts a job on the main thread,
 * then queues download(). When download() finishes, the worker posts the decrement back to the
 * main thread, and the service stops itself once the count reaches zero. A cancel command only
 * marks a URI in the cancelled set. download() checks that set before connecting, between blocks
 * and after the loop, and its finally clears the URI from both sets.
 */
package com.solnorel.kicau25.id;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URI to a file, one request after the other on a worker thread, writing to a temporary
 * file that is renamed once complete. Each request is answered with local broadcasts that carry its
 * extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A CANCEL request is handled at
 * once, so a running download stops at its next block.
 */
public class FileDownloader extends Service {
    /**
     * Any other action, or none, is treated as a download request.
     */
    static final String ACTION_CANCEL = "com.solnorel.kicau25.id.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.solnorel.kicau25.id.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.solnorel.kicau25.id.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.solnorel.kicau25.id.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.solnorel.kicau25.id.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.solnorel.kicau25.id.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.solnorel.kicau25.id.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.solnorel.kicau25.id.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solnorel.kicau25.id.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TOTAL_BYTES = "com.solnorel.kicau25.id.extra.TOTAL_BYTES";
    static final String EXTRA_PROGRESS_BYTES = "com.solnorel.kicau25.id.extra.PROGRESS_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.solnorel.kicau25.id.extra.ERROR_MESSAGE";
    /**
     * Each download sends at most one PROGRESS broadcast per this many ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /** A connection that stalls this long ends in ERROR, or CANCELLED once a cancel has come. */
    private static final int TIMEOUT_MS = 30000;

    /**
     * A single thread, so downloads run one after the other in arrival order, while cancel
     * commands skip the queue and run on the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** URIs requested and not yet answered, and those of them that are to be cancelled. */
    private final Set<String> requested = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Downloads not yet finished; counted on the main thread, which stops the service at zero. */
    private int jobs;

    /**
     * Started with commands only, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a URI that is not pending is dropped; otherwise a leftover entry would
            // make the next request for that URI fail at once.
            if (fromUri != null && requested.contains(fromUri)) {
                cancelled.add(fromUri);
            }
            // A cancel with nothing running must still stop the service it may just have started.
            if (jobs == 0) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // A request without a URI is still counted and queued; download() answers it with ERROR.
        if (fromUri != null) {
            requested.add(fromUri);
        }
        // jobs changes only on the main thread, here and in the posted decrement, so it needs no
        // lock; with two requests it goes 1, 2, then 1 and 0, and stopSelf runs at 0.
        jobs++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--jobs == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new work but does not interrupt a running download.
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // The partial file sits beside the target, e.g. /a/b.mp3.part for /a/b.mp3, so the target
        // only appears when complete.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (fromUri == null) {
                throw new IOException("No URI to download");
            }
            // A cancel that came while the request waited in the queue ends it as CANCELLED
            // without connecting.
            if (cancelled.contains(fromUri)) {
                throw new IOException("Cancelled");
            }
            answer(BROADCAST_DOWNLOADING, request);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type, without parameters and lowercased, is matched: "Audio/MPEG;
            // x=1" becomes "audio/mpeg", so the refused list needs lowercase entries.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused content type " + type);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at -500 makes now - reported at least 500 on the first block.
            long reported = -PROGRESS_INTERVAL_MS; // so that the first block is reported
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is seen only between blocks; a stalled read ends only through the
                // read timeout.
                for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(fromUri); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL_MS) {
                        reported = now;
                        Intent progress = new Intent().putExtra(EXTRA_TOTAL_BYTES, total).putExtra(EXTRA_PROGRESS_BYTES, done);
                        // The request's extras are added too, so receivers can tell which URI and
                        // path the progress belongs to.
                        answer(BROADCAST_PROGRESS, progress.putExtras(request));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled.contains(fromUri)) {
                // Throwing sends a cancelled download to the catch, which deletes the partial file
                // and answers CANCELLED.
                throw new IOException("Cancelled");
            }
            if (!temp.renameTo(new File(toPath))) {
                throw new IOException("Unable to rename " + temp + " to " + toPath);
            }
            answer(BROADCAST_DOWNLOADED, request);
        } catch (Exception e) {
            temp.delete(); // before the answer, so that no partial file outlasts it
            // Once a cancel has come, any failure, including a timeout, is reported as CANCELLED
            // rather than ERROR.
            if (fromUri != null && cancelled.contains(fromUri)) {
                answer(BROADCAST_CANCELLED, request);
            } else {
                answer(BROADCAST_ERROR, new Intent().putExtras(request).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing both sets means a later cancel is ignored and a new request for the same
            // URI starts fresh.
            if (fromUri != null) {
                requested.remove(fromUri);
                cancelled.remove(fromUri);
            }
        }
    }

    /**
     * Sends the action with the request's extras (and any added to it).
     */
    private void answer(String action, Intent extras) {
        // With this category, a receiver's IntentFilter must list CATEGORY_DEFAULT to match.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
