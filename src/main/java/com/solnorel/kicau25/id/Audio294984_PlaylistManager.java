package com.solnorel.kicau25.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is responsible for loading, saving, and expanding Playlist files in
 * a worker thread, then sending local broadcasts to interested parties (such as Activity classes)
 * when their Playlists are ready.
 */
public class Audio294984_PlaylistManager extends IntentService {

    /** Prefix shared by the action and broadcast names of this service. */
    public static String getActionPrefix() {
        // Actions and broadcast names are built from this prefix, but the EXTRA_ names carry their
        // own literal prefix, so changing this renames actions and broadcasts and leaves extras
        // alone.
        return "com.solnorel.kicau25.id.Audio294984.PlaylistManager.";
    }

    public Audio294984_PlaylistManager() {
        super("Audio294984_PlaylistManager");
    }

    /** "Broadcast" with ACTION set to this to indicate that the PlaylistManager failed to load a Playlist. */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** "Broadcast" with ACTION set to this to indicate that the PlaylistManager has loaded a Playlist. */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** "Broadcast" with ACTION set to this to indicate that the PlaylistManager has expanded a Playlist. */
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** "Broadcast" with ACTION set to this to indicate that the PlaylistManager has saved a Playlist. */
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Built in static initializers from getActionPrefix(), so senders must use these constants
     * rather than copying the strings.
     */
    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Name of a String Extra for ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE Intents and for the
     * ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_SAVED and error "Broadcasts"
     * representing the Filename of the Playlist to load or save.
     */
    public final static String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";

    /** Name of an Int Extra for ACTION_EXPAND Intents representing
     * the res id of a String[] resource containing the actual filenames of the tracks in the Playlist.
     * The String[] should contain a filename String per track.
     */
    final static String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";

    /** Name of an Int Extra for ACTION_EXPAND Intents representing
     * the res id of a String[] resource containing a title String per track.
     */
    final static String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";

    /** Name of an Int Extra for ACTION_EXPAND Intents representing
     * the res id of a String[] resource containing a description String per track.
     */
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Name of an Int Extra for ACTION_EXPAND Intents representing
     * the res id of a String[] resource containing the type of each track.
     */
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of a boolean Extra for ACTION_EXPAND Intents representing whether the expanded Playlist
     * should be saved to the file named by EXTRA_FILENAME.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of a String Extra for the ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_EXPANDED
     * and error "Broadcasts" representing the ID of the Playlist.
     */
    final static String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";

    /** Name of a String Extra for the ACTION_PLAYLIST_NOT_LOADED and error "Broadcasts"
     * representing the PlaylistManager's current status.
     */
    final static String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";

    /** "Broadcast" with ACTION set to this to indicate that an operation failed or was cancelled. */
    private static final String ERROR_OCCURRED = getActionPrefix() + "broadcast.ERROR";

    /** Name of a long Extra for ACTION_LOAD Intents: maximum age which a previously-saved Playlist
     * may have before it is considered "Stale" and not loaded.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key of the persisted status; the same key is read back by getStatus().
     */
    private static final String STATUS = "STATUS";

    /**
     * Assigned in onCreate(), so it is null until then; every broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    ////////////////////////////////////////////////////////////////////////////
    // Static Members
    ///////////////////////////////
    private static Playlist currentPlaylist;

    /*package*/ static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service instance and is shared with other classes
        // in the package.
        return currentPlaylist;
    }

    /*package*/ static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio294984_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value written to preferences by setStatus(); error broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Once set, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    ////////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /** Cancel requests are handled here so that they do not queue behind the running work. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel request is acted on here, on the main thread, while the worker may still be
        // inside load or expand.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // This leads to onDestroy(), which also cancels a loader or expander that is still
            // active.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 hours. createLoadIntent() passes 0 instead,
                // which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename fails before any file access. A null name is left out
                // of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns, so a cancel that arrives mid-load is reported as
                // an error even if a playlist came back.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (newPlaylist != null) {
                    final Intent broadcast;
                    if (newPlaylist != null) {
                        broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist() see the new one.
                        setCurrentPlaylist(newPlaylist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // The status here comes from loadPlaylist(): STALE, NOT_FOUND or
                    // ERROR_LOADING. A loader failure reported without throwing also gives
                    // ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a previously loaded playlist; without one, an error goes out
                // with neither filename nor id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing extra gives 0, which getStringArray() rejects with
                // Resources.NotFoundException.
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savedPlaylist = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check. savePlaylist() then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(savedPlaylist) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist newPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null){
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so that a cancel request or onDestroy() can reach it
                        // while expand() runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(fileResId);
                            final String[] titles = resources.getStringArray(titleResId);
                            final String[] descriptions = resources.getStringArray(descriptionResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the loaded playlist before expanding, so the
                            // expanded playlist keeps it.
                            expander.description = currentPlaylist.description;
                            expander.image = currentPlaylist.image;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;

                            // The four arrays are matched by index, one entry per track.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            newPlaylist = null;
                        }
                    }
                    else {
                        newPlaylist = null;
                    }
                }
                else {
                    newPlaylist = null;
                }
                // Checked after expand() because a cancel can arrive from the main thread while it
                // runs.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the playlist as it was before expansion, before
                        // the current playlist is replaced.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist is stored before the broadcast, as on load.
                            setCurrentPlaylist(newPlaylist);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, savedPlaylist);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist currentPlaylist = getCurrentPlaylist();
                // This saves whatever playlist is current; if none is loaded, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////
    private void savePlaylist(final Playlist currentPlaylist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING broadcast.
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, so onDestroy() can see the writer.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    // Returning here skips the error path below; an IOException falls through to
                    // it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The error broadcast carries the current status so receivers can tell which operation failed.
     * Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorMessage = new Intent();
        errorMessage.setAction(ERROR_OCCURRED);
        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
        errorMessage.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorMessage.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorMessage);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                else {
                    // For example, with a max age of 86400000 and a file saved 25 hours ago, the
                    // age is 90000000, which is more than the max, so the playlist is STALE.
                    final long ageMillisecs = now - loader.timestamp;

                    // A max age of 0 or less disables the check. A negative age, meaning a
                    // timestamp in the future, also counts as stale.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else {
                        newPlaylist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent() sends
                        // ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted so other components can query it through getStatus() without
        // this instance. The file name must match the one in getStatus(). commit() writes
        // synchronously on the worker thread.
        final SharedPreferences preferences = getSharedPreferences("com.solnorel.kicau25.id.Audio294984.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        final SharedPreferences preferences = wrapper.getSharedPreferences("com.solnorel.kicau25.id.Audio294984.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains(STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, for example after a rename.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        // EXPANDING also counts as saving, since an expansion may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a write in progress is not cut
        // off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio294984_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so any saved file loads regardless of age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }
}
