/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to the
 * volatile status field and to private SharedPreferences under "STATUS", so other components can
 * poll progress through readStatus and the is... helpers. The loaded or expanded playlist lives in
 * a static field shared across the process, and expand works on whatever that field holds, so a
 * load must come first. Cancel intents act in onStartCommand on the main thread, marking the
 * running loader and expander as cancelled and stopping the service; onHandleIntent does nothing
 * with them.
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

/**
 * Manages playlists asynchronously.
 */
public class Audio294977_PlaylistManager extends IntentService {

    /**
     * Expands the current Playlist. Should be sent after loading the
     * {@link Playlist} with {@link Audio294977_PlaylistManager#ACTION_LOAD}.
     */
    private static final String ACTION_EXPAND = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.action.EXPAND";
    /**
     * Action that broadcasts that a {@link Playlist} was expanded after having
     * been expanded using {@link Audio294977_PlaylistManager#ACTION_EXPAND}
     */
    static final String BROADCAST_ACTION_EXPANDED = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Saves the current playlist to the file given in
     * {@link Audio294977_PlaylistManager#EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.action.SAVE";
    /**
     * The Action that is sent as a broadcast after a {@link Playlist} was saved
     * to storage using {@link Audio294977_PlaylistManager#ACTION_SAVE}.
     */
    static final String BROADCAST_ACTION_SAVED = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * See {@link Audio294977_PlaylistManager#loadPlaylist(String, long)}
     */
    private static final String ACTION_LOAD = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.action.LOAD";
    /**
     * The Action that is sent as a broadcast after a {@link Playlist} was
     * loaded from storage using {@link Audio294977_PlaylistManager#ACTION_LOAD}.
     */
    static final String BROADCAST_ACTION_LOADED = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The Action that is sent as a broadcast when a {@link Playlist} was unable
     * to be loaded from storage using {@link Audio294977_PlaylistManager#ACTION_LOAD}.
     */
    static final String BROADCAST_ACTION_NOT_LOADED = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent as a broadcast whenever an error occurs that didn't trigger
     * {@link #BROADCAST_ACTION_NOT_LOADED} or
     * {@link #BROADCAST_ACTION_SAVED}.<br>
     * <br>
     * For example, if an expansion of a {@link Playlist} fails while using
     * {@link Audio294977_PlaylistManager#ACTION_EXPAND}
     */
    static final String BROADCAST_ACTION_ERROR = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.ERROR";


    /**
     * Broadcasted by
     * {@link Audio294977_PlaylistManager#BROADCAST_ACTION_NOT_LOADED} and
     * {@link Audio294977_PlaylistManager#BROADCAST_ACTION_ERROR} to
     * indicate the status. Takes a {@link String}, which is a name of one of
     * the {@link PlaylistStatus} enum elements.
     */
    static final String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
    /**
     * String passed to and from the PlaylistManager to inform about the
     * {@link Playlist} file.
     */
    static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
    /**
     * String passed to and from the PlaylistManager to identify a
     * {@link Playlist}.
     */
    static final String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Long passed to {@link Audio294977_PlaylistManager#ACTION_LOAD} to tell the file
     * maximum age in milliseconds before giving up the load command
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * int passed to {@link #ACTION_EXPAND} to tell the resource ID of the file
     * names. They must be a string array.
     */
    static final String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
    /**
     * int passed to {@link #ACTION_EXPAND} to tell the resource ID of the
     * title. They must be a string array.
     */
    static final String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * int passed to {@link #ACTION_EXPAND} to tell the resource ID of the
     * descriptions. They must be a string array.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * int passed to {@link #ACTION_EXPAND} to tell the resource ID of the
     * track types. They must be a string array.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * passed to {@link #ACTION_EXPAND} to tell whether to save after expanding
     * the {@link Playlist} or not.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Cancels the current {@link #ACTION_LOAD}, {@link #ACTION_SAVE} or
     * {@link #ACTION_EXPAND}.
     */
    private static final String ACTION_CANCEL = "com.solnorel.kicau25.id.Audio294977.PlaylistManager.action.CANCEL";

    /**
     * The returned prefix starts every ACTION_ and BROADCAST_ACTION_ string above, but not the
     * EXTRA_ keys, which lack the Audio294977 segment.
     */
    public static String getActionPrefix() {
        return "com.solnorel.kicau25.id.Audio294977.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance. Load and expand write it on the
     * worker thread before their broadcasts go out, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences hold no "STATUS" key. Otherwise the stored name is
     * parsed with valueOf, which throws IllegalArgumentException for a string that names no enum
     * constant. The preferences name must match the one setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.solnorel.kicau25.id.Audio294977.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            boolean contained = preferences.contains("STATUS");
            if(contained) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts in both this check and isSavingOrExpanding, because an expand reads the
     * current playlist and may end with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. An ACTION_LOAD
     * intent without this extra would instead default to one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = new Intent(Audio294977_PlaylistManager.ACTION_LOAD, null, context, Audio294977_PlaylistManager.class);
        result.putExtra(Audio294977_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        result.putExtra(Audio294977_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public Audio294977_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio294977_PlaylistManager");
    }

    /**
     * Holds the last status set on this instance. broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by ACTION_CANCEL and never cleared, so once set it stays true for the
     * life of this service instance. Any load or expand it then handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each save and load, so onStartCommand and onDestroy always reach the loader of
     * the most recent job.
     */
    private volatile com.solnorel.kicau25.id.Playlist.PlaylistLoader loader;
    private volatile com.solnorel.kicau25.id.Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts
     * with the filename and returns early. Bad arguments or an IOException fall through to
     * ERROR_SAVING and an error broadcast; a null filename is then left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if(playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(com.solnorel.kicau25.id.Audio294977_PlaylistManager.BROADCAST_ACTION_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }
    /**
     * Returns a playlist only in the FRESH case; every other outcome returns null and leaves the
     * reason in status (STALE, NOT_FOUND or ERROR_LOADING). If the loader is cancelled without
     * failing, status stays LOADING, and the caller detects the cancel through loader.isCancelled.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored file
                    long duration = currentTime - loader.timestamp;
                    // maxAge <= 0 disables the age check. Example: with maxAge 86400000 and a file
                    // stamped 90000000 ms earlier, duration exceeds maxAge and the result is
                    // STALE. A timestamp in the future gives a negative duration, which is also
                    // STALE unless the check is disabled.
                    if(maxAge <= 0 || (duration >= 0 && duration <= maxAge)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A load still in progress is marked cancelled, but not while status is SAVING, so a save
        // under way is left to finish. A pending or running expander is cancelled either way.
        if(status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any file access, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist newPlaylist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING through the error broadcast even if a playlist was
                    // built.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if(newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(com.solnorel.kicau25.id.Audio294977_PlaylistManager.BROADCAST_ACTION_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        setCurrentPlaylist(newPlaylist);
                        broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                        broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(com.solnorel.kicau25.id.Audio294977_PlaylistManager.BROADCAST_ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS carries the reason that loadPlaylist left, for example
                        // STALE or NOT_FOUND.
                        broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename gives ERROR_LOADING. A null filename is then
                    // left out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist reference = getCurrentPlaylist();
                if(reference != null) {
                    // The id is captured here so the later error broadcasts can name the playlist.
                    String id = reference.id;
                    // The four resource ids default to 0 when absent, which is not a valid
                    // resource id. getStringArray then throws Resources.NotFoundException, so
                    // callers must supply all four extras as string-array ids.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracksTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_FILENAME);

                    // A save happens only when the flag is set and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(playlistFilename);
                    Resources resources;
                    Playlist newPlaylist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, reference.id);
                    } else if(reference != null && (resources = getResources()) != null) {
                        // The expander starts from the reference's id and title, and the metadata
                        // copied below carries description, author, category and image over into
                        // the expanded playlist.
                        expander = new Playlist.PlaylistExpander(reference.id, reference.title);
                        if(expander != null) {
                            final String[] filenames = resources.getStringArray(filenamesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(tracksTypeResId);
                            expander.description = reference.description;
                            expander.author = reference.author;
                            expander.category = reference.category;
                            expander.image = reference.image;
                            newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The status check keeps a cancel already reported in the branch above from
                    // being broadcast a second time.
                    if(status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if(newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old reference playlist, before
                        // setCurrentPlaylist below swaps in the expanded one.
                        AudioService.onPlaylistExpanded(reference);
                        if(newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(com.solnorel.kicau25.id.Audio294977_PlaylistManager.BROADCAST_ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or ERROR.
                        if(saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistFilename);
                        }
                    } else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist, meaning no successful load yet, expand fails and
                    // the broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(com.solnorel.kicau25.id.Audio294977_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. If nothing is loaded, the playlist is null
                // and savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns. The preferences name must match readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.solnorel.kicau25.id.Audio294977.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * EXTRA_STATUS comes from the status field, so callers set the status before calling this.
     * Filename and id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(com.solnorel.kicau25.id.Audio294977_PlaylistManager.BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_STATUS, status.name());
        if(playlistFilename != null) {
            broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        }
        if(playlistId != null) {
            broadcast.putExtra(com.solnorel.kicau25.id.Audio294977_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
