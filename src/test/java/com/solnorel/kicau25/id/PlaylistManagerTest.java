/*
 * Drives Audio294935_PlaylistManager with its LOAD, EXPAND and SAVE intents and checks the
 * broadcasts it sends and the playlist and status it keeps. setUp serves a remote M3U through
 * FakeNetwork and records the manager's broadcasts. run executes one intent synchronously and
 * returns the broadcast names, each followed by its STATUS extra when present, as one
 * space-separated string. The static current playlist is shared between calls, so tests set or
 * clear it before each step.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio294935_PlaylistManager driven by the intents its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the manager's actions and broadcasts, completed with "action." or "broadcast.".
     */
    private static final String PREFIX = "com.solnorel.kicau25.id.Audio294935.PlaylistManager.";
    /**
     * Prefix for extra keys, such as EXTRA + "FILENAME" or EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.solnorel.kicau25.id.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private FakeNetwork network;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The M3U has two entries: a relative songs/one.mp3, which the test expects resolved
        // against the playlist's URL, and a radio entry with duration -1, which it expects to be a
        // live stream.
        network = new FakeNetwork().serve("http://playlists.example.org/audio294935.m3u",
                "#EXTM3U\n#EXTINF:120,Remote song\nsongs/one.mp3\n#EXTINF:-1,Other radio\nhttp://radio.example.org:8010/\n");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // Needed so that broadcasts sent with the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        network.close();
    }

    /**
     * handleIntent runs the service on this thread, and idling the main looper delivers its local
     * broadcasts; the result reads, for example, "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private String run(String action, Intent extras) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio294935_PlaylistManager.class).putExtras(extras);
        broadcasts.clear();
        Robolectric.buildIntentService(Audio294935_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder actions = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            actions.append(broadcast.getAction().substring((PREFIX + "broadcast.").length())).append(' ');
            if (broadcast.hasExtra(EXTRA + "STATUS")) {
                actions.append(broadcast.getStringExtra(EXTRA + "STATUS")).append(' ');
            }
        }
        return actions.toString().trim();
    }

    /**
     * The extras for LOAD: the file name and the maximum age in milliseconds. The SAVE call also
     * reuses them for the file name alone.
     */
    private Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", "Audio294935_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsBack() {
        // No file has been saved yet, so the load reports NOT_FOUND; 86400000 ms is a day.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run("LOAD", load(86400000L)));

        // A playlist with only a path set is the seed that EXPAND fills from the arrays and the
        // remote M3U.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.path = "Audio294935/playlist_718718_671848_294935";
        Audio294935_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio294935_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio294935_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio294935_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio294935_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio294935_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes the one EXPAND call also write the file.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run("EXPAND", expand));
        Playlist expanded = Audio294935_PlaylistManager.getCurrentPlaylist();
        // Four items result, and the M3U's two remote entries sit at indexes 2 and 3.
        assertEquals(4, expanded.size());
        assertEquals("http://playlists.example.org/songs/one.mp3", expanded.getUri(2));
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertTrue(expanded.getItem(1).isAsset());
        assertEquals(PlaylistStatus.SAVED, Audio294935_PlaylistManager.getStatus(app));

        // Clearing the current playlist means LOAD can only get it from the saved file.
        Audio294935_PlaylistManager.setCurrentPlaylist(null);
        // A load reports no STATUS extra, only the action, while getStatus then gives FRESH.
        assertEquals("PLAYLIST_LOADED", run("LOAD", load(86400000L)));
        Playlist loaded = Audio294935_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio294935_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndAnUnreadableOneIsNotLoaded() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.path = "Audio294935/playlist_718718_671848_294935";
        Audio294935_PlaylistManager.setCurrentPlaylist(seed.build());
        assertEquals("PLAYLIST_SAVED", run("SAVE", load(0)));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age used next.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", load(1)));

        // Overwrites the saved playlist with text that is not JSON.
        app.openFileOutput("Audio294935_playlist.json", Context.MODE_PRIVATE).write("not json".getBytes());
        // Unreadable content is reported as ERROR_LOADING rather than STALE or NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run("LOAD", load(0)));
    }
}
