/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeps the
 * current playlist in a static field and reports each outcome through local broadcasts. Callers
 * build intents from the action and extra constants. onHandleIntent dispatches on the action: it
 * calls loadPlaylist or savePlaylist, or expands inline with a Playlist.PlaylistExpander fed by
 * string-array resources. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through the static readers without a service
 * instance. A cancel intent is caught in onStartCommand on the main thread, which flags and
 * cancels the active loader or expander while the worker is still busy.
 */
package com.solnorel.kicau25.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294979_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix; the extra keys are spelled out
     * separately and do not share it.
     */
    static final String PREFIX = "com.solnorel.kicau25.id.Audio294979.PlaylistManager.";

    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * setStatus mirrors this to shared preferences. It is volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and stays readable through getCurrentPlaylist.
     * A successful LOAD or EXPAND replaces it, and SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the most recent loader, which is the saving one once savePlaylist has run. The worker
     * writes it and the main thread cancels it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Only a cancel intent sets this and nothing clears it, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    public Audio294979_PlaylistManager() {
        super("Audio294979_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio294979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age makes loadPlaylist accept the file however old it is. Without this
        // extra the handler would fall back to its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("com.solnorel.kicau25.id.Audio294979.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ( sharedPreferences != null && sharedPreferences.contains("STATUS") ) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = readStatus(context) == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    public static String getPrefix() {return PREFIX; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio294979_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows. Receivers that call readStatus therefore see the value that matches the broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences
                = this.getSharedPreferences("com.solnorel.kicau25.id.Audio294979.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone so the write can finish; otherwise a
        // loader that is still loading or saving is marked cancelled.
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() )  ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one queued intent at a time, so
        // LOAD, EXPAND and SAVE never overlap.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent: 86400000 ms is 24 hours.
                // Intents from createLoadIntent carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ( filename != null && !"".equals(filename) ) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // This check must come before the null test, because a cancelled load also
                    // returns null. Checking first relabels it CANCELLED_LOADING and sends an
                    // error instead of a not-loaded broadcast.
                    if ( cancelled || ( loader != null && loader.isCancelled() )
                            || ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ( newPlaylist != null ) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver that calls getCurrentPlaylist
                            // gets the playlist whose id the broadcast names.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status that loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = getCurrentPlaylist();
                String preExpandPlaylistId = null;
                Playlist newPlaylist = null;
                if ( existingPlaylist != null ) {
                    final String existingPlaylistId = existingPlaylist.id;
                    preExpandPlaylistId = existingPlaylistId;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an exactly empty filename turns saving off here. A missing extra gives
                    // null, which leaves this true, so a requested save later reaches savePlaylist
                    // with null and ends in ERROR_SAVING.
                    final boolean saveAfter = !("".equals(saveFilename));
                    final boolean saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            && saveAfter;
                    // Only a cancel that arrived before this point is seen here; later cancels
                    // reach the expander through expander.cancel.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else {
                        if ( existingPlaylist != null ) {
                            Resources resources = getResources();
                            if (resources != null) {
                                Playlist.PlaylistExpander playlistExpander
                                        = new Playlist.PlaylistExpander(
                                                existingPlaylist.id,
                                        existingPlaylist.title);
                                expander = playlistExpander;
                                if (expander != null) {
                                    String[] files
                                            = resources.getStringArray(filesResId);
                                    String[] titles
                                            = resources.getStringArray(titlesResId);
                                    String[] descriptions
                                            = resources.getStringArray(descriptionsResId);
                                    String[] types
                                            = resources.getStringArray(trackTypesResId);
                                    // The four resource arrays supply the new tracks, while these
                                    // fields carry the existing playlist's metadata into the
                                    // expander.
                                    expander.description = existingPlaylist.description;
                                    expander.author = existingPlaylist.author;
                                    expander.category = existingPlaylist.category;
                                    expander.image = existingPlaylist.image;
                                    newPlaylist = expander
                                            .expand(files, titles, descriptions, types)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancelled expander overrides any result. Otherwise a null newPlaylist, for
                    // example when getResources returned null, is reported as ERROR_EXPANDING.
                    if ( expander == null || !(expander.isCancelled()) ) {
                        if ( newPlaylist != null ) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the playlist from before expansion, not newPlaylist.
                            AudioService.onPlaylistExpanded(existingPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, as in the load branch, so
                                // receivers read the expanded playlist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent
                                        .putExtra(EXTRA_PLAYLIST_ID,
                                                newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion before any SAVED or ERROR_SAVING outcome.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, saveFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Errors carry the id from before expansion, since no expanded
                            // playlist exists.
                            broadcastError(null, preExpandPlaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is sent.
                    broadcastError(null, null);
                }

            } else if ( ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist curPlaylist = getCurrentPlaylist();
                // Saves whatever the static current playlist holds; if that is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(curPlaylist, filename);
            } else if ( ACTION_CANCEL.equals(action) ) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * takes effect while the worker is still busy with an earlier intent. The cancel intent is
     * then queued as usual and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( this.loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( this.expander != null ) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // for whatever loader or expander is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failure, stale file or I/O error, and the status tells which. After
     * a cancel, the status is left as LOADING; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
        loader = playlistLoader;
        if ( loader != null ) {
            try {
                // Taken before load, so the age is measured from the moment loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( loader.isCancelled() || loader.hasFailed() ) {
                    if ( loader.hasFailed() )
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    return playlist;
                }
                // A non-positive maximum age accepts a playlist of any age.
                long age = (now - loader.timestamp);
                // Example: with the one-day default, a file stamped an hour earlier has age
                // 3600000 and loads as FRESH. One stamped two days earlier, or in the future so
                // that the age is negative, becomes STALE and yields null.
                if ( ( maxAgeMillis <= 0 ) || ( ( age >= 0 ) && ( age <= maxAgeMillis ) ) ) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, distinct from other I/O failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a new loader built around the playlist. That loader becomes the tracked one,
     * so cancellation paths reach it. A null playlist, a null or empty filename or an IOException
     * falls through to ERROR_SAVING and an error broadcast; success returns early after SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null && filename != null && !("".equals(filename)) ) {
            // Set again because the expand path calls this without having set SAVING, and
            // onDestroy depends on SAVING to leave the write uncancelled.
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader(playlist);
            loader = playlistLoader;
            if ( loader == null ) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name, so callers must set the status first. That status is what
     * lets receivers tell a cancel from a failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
