/*
 * Drives AudioCacheService with the intents a screen sends when it is not bound, against an HTTP
 * server on localhost, covering download, map save and reload, delete, failed or refused
 * downloads, and cancel. Robolectric only records started services, so each test pulls the started
 * intents out with nextStarted and runs FileDownloader, AudioCacheSaver and AudioCacheLoader
 * itself. await then pumps the main looper until the expected local broadcast appears in
 * broadcasts. send stores the intent in request and startCache delivers it, so within a test send
 * must come first.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven by the intents the screens send when it is not bound, against an HTTP
 * server on this machine. Robolectric only records the helper services started, so the tests run
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The cache map file that tests pass to changeFile; tearDown puts null under this name so the
     * next test starts without a map held from this one.
     */
    private static final String FILE = "audio_cache.dat";
    /**
     * Prefix of every extra key, for example EXTRA + "FROM_URI" or EXTRA + "ERROR_MESSAGE".
     */
    private static final String EXTRA = "com.solnorel.kicau25.id.extra.";
    /**
     * The bytes served for every path except the 404 one; only byte equality is checked, so they
     * need not decode.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** Ends the slow download's response. */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A pooled executor lets the slow handler keep its thread busy while other requests are
        // still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // /page.mp3 answers 200 but with an HTML content type, which is the
                // refused-download case; every other path is typed audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                boolean slow = path.equals("/slow.mp3");
                // A length of 0 makes HttpServer use chunked encoding with no fixed end, so the
                // slow download can go on; the other paths declare the exact body length.
                exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                body.write(AUDIO);
                body.flush();
                try {
                    // the slow download goes on a byte at a time until the client leaves or the test ends
                    while (slow && !release.await(20, TimeUnit.MILLISECONDS)) {
                        body.write(0);
                        body.flush();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Records every broadcast any test awaits, so await can find it by action.
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_CANCELLED, AudioCacheSaver.BROADCAST_SAVED, AudioCacheLoader.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent only matches a filter that holds every one of its categories, so this lets
        // broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only created here; each test delivers its own command through startCache.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Ending the slow response first lets its handler thread leave the write loop before the
        // server stops.
        release.countDown();
        server.stop(0);
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Drops the map kept under FILE so it cannot leak into the next test.
        AudioCacheService.putCacheMap(FILE, null);
    }

    @Test
    public void downloadStoresTheFileAndTheSavedMapLoadsItAsCached() throws Exception {
        String uri = url("/song.mp3");
        // Set before the download so that the save and the later reload both use FILE.
        cache.get().changeFile(FILE);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        // The PendingIntent starts AudioService with ACTION_PLAY; the test expects that start once
        // the download ends.
        send("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
        startCache();
        // The FileDownloader intent only exists after the cache service has handled the DOWNLOAD
        // command, so the order of these two calls matters.
        startDownloader();
        await(FileDownloader.BROADCAST_DOWNLOADED);
        String path = cache.get().getCachePath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.get().isInCache(uri));
        // nextStarted drops every intent it skips, so the lookups for AudioService,
        // AudioCacheSaver and AudioCacheLoader must follow the order in which they were started.
        assertEquals(AudioService.ACTION_PLAY, nextStarted(AudioService.class).getAction());

        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent();
        await(AudioCacheSaver.BROADCAST_SAVED);
        // Destroying the service and clearing its map means only the saved file can bring the
        // entry back.
        cache.destroy();
        AudioCacheService.putCacheMap(FILE, null);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        cache.get().changeFile(FILE);
        // Runs the loader that the new service asked for, which reads FILE back into the map.
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        await(AudioCacheLoader.BROADCAST_LOADED);
        assertTrue(cache.get().isInCache(uri));
        assertEquals(path, cache.get().getCachePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getItem(uri).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheMap map = cache.get().cacheMap;
        File file = new File(map.buildPath(uri));
        // mkdirs returns false when the folder already exists, so this also asserts that the test
        // starts without a cache folder.
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), AUDIO);
        // The file is placed and registered directly in the map, without a download, so that only
        // DELETE is exercised.
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        send("DELETE", uri);
        startCache();
        await(AudioCacheService.BROADCAST_DELETED);
        assertFalse(file.exists());
        assertFalse(cache.get().isInCache(uri));
    }

    @Test
    public void aFailedOrRefusedDownloadIsReportedAndLeavesNothingCached() {
        for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = url(name);
            // Cleared so that await cannot match the error broadcast left over from the previous
            // path.
            broadcasts.clear();
            send("DOWNLOAD", uri);
            startCache();
            startDownloader();
            Intent error = await(AudioCacheService.BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getItem(uri).state);
            assertFalse(cache.get().isInCache(uri));
            // Neither the 404 nor the HTML answer may leave a file at the cache path.
            assertFalse(new File(cache.get().getCachePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() {
        // The slow path keeps the transfer open, so the download is still running when the cancel
        // arrives.
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri);
        startCache();
        ServiceController<FileDownloader> downloader = startDownloader();
        // Waiting for a progress broadcast ensures the transfer has started before it is
        // cancelled.
        await(FileDownloader.BROADCAST_PROGRESS);
        cache.get().cancelDownload(uri);
        // cancelDownload starts FileDownloader again; feeding that intent to the same running
        // instance, with start id 2, lets it reach the active download.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        await(FileDownloader.BROADCAST_CANCELLED);
        String path = cache.get().getCachePath(uri);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getItem(uri).state);
        assertFalse(new File(path).exists());
        // A cancel must remove both the final file and the partial .part file.
        assertFalse(new File(path + ".part").exists());
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Set by send and delivered by startCache.
     */
    private Intent request;

    /** The intent a screen sends to the cache service, as its fallback code builds it. */
    private Intent send(String action, String uri) {
        request = new Intent("com.solnorel.kicau25.id.AudioCache.action." + action, null, app, AudioCacheService.class);
        return request.putExtra(EXTRA + "FROM_URI", uri);
    }

    private void startCache() {
        cache.withIntent(request).startCommand(0, 1);
    }

    private ServiceController<FileDownloader> startDownloader() {
        return Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
    }

    private Intent nextStarted(Class<?> service) {
        // getNextStartedService removes each intent it returns, so intents for other services are
        // consumed by the search.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /**
     * Runs the main looper, waiting for what the worker threads post to it, until the broadcast has
     * been delivered.
     */
    private Intent await(String action) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // At most 100 rounds of a poll of up to 100 ms each, which caps the wait at about 10 s.
        for (int i = 0; i < 100; i++) {
            // idle runs what is already queued, including LocalBroadcastManager deliveries; poll
            // then waits for the worker threads to post more.
            looper.idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            looper.poll(100);
        }
        throw new AssertionError("no " + action);
    }
}
