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

/**
 * Reads from and writes to playlist files as an IntentService, and broadcasts
 * events, so as not to block the main (UI) Thread.
 */
public class Audio294953_PlaylistManager extends IntentService {

    /**
     * Prefix of the action and broadcast names. Extras use EXTRA_PREFIX, which is a different
     * string, so keys must come from these constants and not be retyped.
     */
    private static final String PACKAGE_PREFIX = "com.solnorel.kicau25.id.Audio294953.PlaylistManager.";
    /** Prefix of the intent extras */
    private static final String EXTRA_PREFIX = "com.solnorel.kicau25.id.PlaylistManager.extra.";
    /** SharedPreferences file name */
    private static final String PNAME = "com.solnorel.kicau25.id.Audio294953.PlaylistManager";
    /** SharedPreferences key */
    private static final String PKEY = "STATUS";

    /**
     * onHandleIntent handles these actions in order on one worker thread. ACTION_CANCEL is acted
     * on in onStartCommand, because a queued intent would only arrive after the running work ends.
     */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

    /** If greater than 0: the maximum age in milliseconds of the file to load */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS".substring("extra.".length());
    /**
     * These are ids of string array resources used by EXPAND. A missing extra reads as 0, which
     * names no resource.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** If true, the playlist will be saved after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Default maximum age of a playlist file to load.
     * @value 86 400 000[i.e. 24 hours (millisecs)]
     */
    private static final long MAX_LOADED_ITEMS_AGE_MILLISECS = 86400000;
    /** Currently playing playlist; */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate. Every broadcast in this class depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Tasks for I/O;
     * To keep this from being garbage collected they are instance
     * variables and must be cancelled individually
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Copy of the stored status. broadcastError and the NOT_LOADED broadcast read it, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset in this class. Every later LOAD or EXPAND handled by this
     * instance is then reported as cancelled.
     */
    private volatile boolean cancelled;

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** ID of the string array resource with the file names to be added to the Playlist */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    /**
     * @param c
     * @return The status of the PlaylistManager, read from the SharedPreferences data file
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // Returns UNKNOWN when the preferences file or the key is absent.
        PlaylistStatus ans = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(PNAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PKEY)) {
            // The stored text must match a PlaylistStatus constant name. valueOf throws
            // IllegalArgumentException for any other text, e.g. after a constant is renamed.
            ans = PlaylistStatus.valueOf(prefs.getString(PKEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ans;

    }
    /**
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so every instance shares it. onHandleIntent also replaces it after a successful
        // LOAD or EXPAND.
        Audio294953_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * @param c
     * @return True If readStatus() == PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(ContextWrapper c) {
        // Reads the stored value, so it reflects the last setStatus, even one from an earlier run
        // of the service.
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
    /**
     * @param c
     * @return True If readStatus() is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param c
     * @return True If readStatus() is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Creates an intent for loading a playlist, whatever the age of its file
     * @param c
     * @param filename
     */
    static Intent createLoadIntent(Context c, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio294953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check. Without this extra, onHandleIntent uses the
        // 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Required default constructor
     */
    public Audio294953_PlaylistManager() {
        // Name of the worker thread that IntentService creates.
        super("Audio294953_PlaylistManager");
    }

    /**
     * Loads a playlist from a file
     * @param filename
     * @param maxAgeMillisecs (Optional) If greater than 0: the maximum age in milliseconds of
     * the file; older files will not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is missing, unreadable, too old, failed or cancelled. A
        // cancelled task leaves the status at LOADING.
        Playlist ans = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask == null) {
            return ans;
        }
        try {
            // Taken before load(), so the age is measured from when loading started.
            final long when = System.currentTimeMillis();
            fileTask.load(this, filename);
            // If neither cancelled nor failed
            if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                // Example: a timestamp 1000 ms before 'when' gives age 1000. A timestamp later
                // than 'when' gives a negative age.
                long age = (when - fileTask.timestamp);
                // If maxAge is 0 or less, any age is accepted. Otherwise the age must satisfy 0 ≤
                // age ≤ maxAge, so with 86 400 000 a 25-hour-old file is STALE.
                if (maxAgeMillisecs <= 0 ||
                        !((age < 0) || (age > maxAgeMillisecs))) {
                    ans = fileTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(ans);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (!fileTask.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ans;
    }
    /**
     * Saves a playlist to a file, and broadcasts the result
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error path below, which is reached only on bad
                // arguments or an IOException.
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
     * Stores the status of the PlaylistManager in the shared preferences data file
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcastError sees the new status even when the preferences
        // are unavailable.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PNAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PKEY, status.name());
        // commit() writes before it returns. Every caller runs on the worker thread, so the main
        // thread is not blocked.
        editor.commit();
    }
    /**
     * Broadcasts the error
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * @return the currentPlaylist, if any
     */
    static Playlist  getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before delivering any intent, so the manager exists before
        // any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancels a pending or running load and any pending or running expansion; a save is left to finish
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may pass null when it restarts the service after its process has gone.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked. The error path below overwrites it
            // with ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_LOADED_ITEMS_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the load, so a CANCEL received during it overrides the result. A
            // cancelled expander left by an earlier EXPAND in this instance also makes the load
            // count as cancelled.
            if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a load that succeeded and was not
                    // cancelled.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // While EXPANDING, isLoading and isSavingOrExpanding both return true.
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            Playlist playlist = null;
            // The local copy keeps the playlist fixed even if setCurrentPlaylist runs during the
            // expansion.
            Playlist temp = currentPlaylist;
            if (temp != null) {
                playlistId = temp.id;
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Note extra.FILENAME is the file to save the expanded Playlist to;
                // if empty, the Playlist will not be saved

                boolean saveAfterExpanding = (
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancelled request stores CANCELLED_EXPANDING, sends one error broadcast and
                // returns.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, temp.id);
                    playlist = null;
                    return;
                }
                else if (temp != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(temp.id, temp.title);
                        if (expander != null) {
                            // Each id must name a string array. An id of 0 from a missing extra
                            // makes getStringArray throw Resources.NotFoundException, which is not
                            // caught here.
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Common metadata
                            expander.description = temp.description;
                            expander.author = temp.author;
                            expander.category = temp.category;
                            expander.image = temp.image;
                            // Expands using the specified string arrays
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL during expand() overrides its result, and currentPlaylist stays
                // unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before the expansion, before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(temp);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // A null filename passes the empty-string test, so saving is attempted and
                    // ends in ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error carries no
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (Audio294953_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can cancel the task running
        // on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }

}
