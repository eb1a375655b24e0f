/*
 * Tests three background tasks that gather track details, using local fakes in place of real
 * sources: a JDK HTTP server on a free localhost port plays the station's server, and
 * Robolectric's metadata-retriever shadow supplies tags for asset files and stream URLs. Every
 * callback result is appended to the shared calls list in arrival order, so a test checks both
 * what was delivered and its sequence. A fresh server is started before each test and stopped
 * after it.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Serves body as the 7.html page; returns the URL of a stream on that server. */
    private String serve(String body) {
        // A path can be registered only once per server, so each test calls serve at most once.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which differs from the character count for
            // non-ASCII bodies.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return streamUrl();
    }

    private String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the executed task's background work, then delivers its result. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends and rethrows its failure; idling the paused
        // main looper then runs the result delivery, so the callbacks fire before any assertion.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetchShoutcast(String url) throws Exception {
        // Errors are recorded as "url code" strings and successes as the info object, so one list
        // can hold both kinds in order.
        finish(new MetadataFetchTask(new MetadataFetchTask.ItemCallback() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String html, int code) {
                calls.add(html + " " + code);
            }
        }).execute(url));
    }

    private void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private void assertTags(TrackInfo info) {
        assertEquals(Arrays.asList("Song", "Artist", "Album", "1999"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void liveStreamGetsItsServersStatistics() throws Exception {
        // The first six comma fields become the numbers in order; everything after the sixth
        // comma, commas included, is the song title.
        fetchShoutcast(serve("<html><body>12,1,40,100,30,128,Artist - Song, live</body></html>"));

        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(Arrays.asList(12, 1, 40, 100, 30, 128), Arrays.asList(info.currentListeners,
                info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void failuresReportTheStreamUrlThenEmptyInfo() throws Exception {
        // Nothing is served on this port, so the fetch fails and reports code -1; an unparsable
        // page reports -3, and both are followed by empty info.
        String missing = streamUrl();
        fetchShoutcast(missing);
        assertEquals(Arrays.<Object>asList(missing + " -1", ShoutcastInfo.empty()), calls);

        calls.clear();
        String garbled = serve("<html><body>Not a SHOUTcast server</body></html>");
        fetchShoutcast(garbled);
        assertEquals(Arrays.<Object>asList(garbled + " -3", ShoutcastInfo.empty()), calls);
    }

    @Test
    public void assetTaskReadsTheAssetsTagsAndClosesIt() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio294935/playlist_718718_671848_294935/silence.wav");
        // Tags are registered under the same descriptor, offset and length the task reads, so the
        // shadow finds them.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));

        finish(new AssetInfoTask(calls::add).execute(afd));

        assertTags((TrackInfo) calls.get(0));
        // An invalid descriptor shows the task closed the asset after reading it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void streamTaskReadsTheFilesTagsOrNullWhenItHasNone() throws Exception {
        addTags(DataSource.toDataSource("http://localhost/song.mp3"));

        finish(new StreamInfoTask(calls::add).execute("http://localhost/song.mp3"));
        // No tags were registered for this URL, so its callback receives null.
        finish(new StreamInfoTask(calls::add).execute("http://localhost/untagged.mp3"));

        assertTags((TrackInfo) calls.get(0));
        assertNull(calls.get(1));
    }
}
