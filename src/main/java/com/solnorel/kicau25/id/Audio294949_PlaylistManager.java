/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD fills the static currentPlaylist, EXPAND reads and replaces it, and SAVE writes it
 * out. Each status change is kept in a field and also committed to private SharedPreferences, so
 * the static readStatus, isLoading, isExpanding and isSaving can check progress from any
 * ContextWrapper without a service instance. A CANCEL request is caught in onStartCommand on the
 * main thread, where it raises flags that onHandleIntent checks after each long step.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio294949_PlaylistManager extends IntentService {

    /**
     * Returns the prefix that begins every action and broadcast name used below; the extra keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.solnorel.kicau25.id.Audio294949.PlaylistManager.";
    }

    /**
     * Static, so it outlives a single service instance and is shared by later requests; LOAD and
     * EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    
    /** current status of most recently requested operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** if true, a stop has been requested for an in-progress load or expand operation */
    private volatile boolean cancelled = false;
    /** used during a load, although the instance may not be available until after the load has started */
    private volatile Playlist.PlaylistLoader loader = null;
    /** used for expansion if requested */
    private volatile Playlist.PlaylistExpander expander = null;
    /** broadcast manager used to report the results of the operations */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio294949_PlaylistManager() {
        super("Audio294949_PlaylistManager");
    }
    /**
     * Creates an intent that starts this service to load a playlist in the background. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent is built with an explicit component, so it reaches this service whatever
        // other components declare for the same action.
        Intent intent = new Intent(
                "com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.LOAD",
                null,
                context,
                Audio294949_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis is above zero. An intent without this extra would get the one-day default
        // in onHandleIntent.
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /** does the actual work of loading the playlist; stores the loader in loader so that it can be stopped */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is published in the volatile field before loading starts so that
        // onStartCommand and onDestroy, on the main thread, can mark it cancelled while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load, so a slow load does not add to the computed age
                // of the data.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Returns null; a failure sets ERROR_LOADING, a cancel leaves LOADING. onHandleIntent
                // then reports the cancel or PLAYLIST_NOT_LOADED.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // Age is measured from the loader's timestamp. For example, with maxAgeMillis
                    // 5000 and a timestamp 8000 ms before now, age is 8000, which is more than
                    // 5000, so the status becomes STALE and null is returned. A timestamp later
                    // than now gives a negative age and is also treated as stale.
                    long age = now - this.loader.timestamp;
                    if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told about the new playlist here, before
                        // onHandleIntent stores it in currentPlaylist and sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the store that setStatus writes. With no saved entry the result stays UNKNOWN, and
        // a stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.solnorel.kicau25.id.Audio294949.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE will use, without running a
     * load.
     */
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so a CANCEL arriving during the save marks this
            // loader cancelled as well.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // raise the PLAYLIST_SAVED event
                    Intent broadcastIntent = new Intent();
                    // Success sends PLAYLIST_SAVED with the filename and returns early; every
                    // other path falls through to the error status and ERROR broadcast below.
                    broadcastIntent
                            .setAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** set status AND write it to the prefs */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read
        // status.name() from it.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.solnorel.kicau25.id.Audio294949.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this method for
        // receivers to get the matching cause.
        broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the checks below, this reads the persisted status, so it reflects the last status set,
     * even by a service that has since stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion also counts as saving, because it may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every result path sends through this manager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading, or saving while status is not SAVING, is marked cancelled. When
        // status is SAVING the loader is left alone, so the save can run to the end.
        if (this.status != PlaylistStatus.SAVING &&
            this.loader != null &&
            (this.loader.isLoading() || 
             this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is pending or running is cancelled; a finished one is left as it
        // is.
        if (this.expander != null &&
            (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.LOAD".equals(action)) {
                // Status is set to LOADING before the filename is checked, so an empty request
                // still moves through LOADING and then to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // load the file 
                String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                // The default 86400000 ms equals 24 hours and applies only when the intent has no
                // max-age extra.
                long maxAge = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel has three sources: the service flag set by CANCEL, the loader's own
                // state, or an expander from an earlier EXPAND that was cancelled. Any one of them
                // overrides a successful load.
                if (this.cancelled || 
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled()) ) {
                    // cancelled while loading -- do no further processing
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // broadcast NOT loaded event
                Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra tells receivers why nothing loaded, for example NOT_FOUND,
                // STALE or ERROR_LOADING.
                broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } else if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // get the params
                Playlist playlist = null;
                // Copied into a local so that the whole expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlistIn = currentPlaylist;
                if (playlistIn != null) {
                    String playlistId = playlistIn.id;
                    // Each of the four resource IDs must name a string-array resource, because all
                    // four are passed to getStringArray below.
                    int filesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not empty; savePlaylist
                    // still rejects a null filename and reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This checks for a cancel that arrived before the expansion began, so no work
                    // is started.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                        return;
                    } else if (playlistIn != null) {
                        // expand it
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it part way through.
                            this.expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
                            if (expander != null) {

                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                // The new playlist keeps the same id and title, and these metadata
                                // fields are copied over from the source playlist.
                                expander.description = playlistIn.description;
                                expander.author = playlistIn.author;
                                expander.category = playlistIn.category;
                                expander.image = playlistIn.image;

                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked after expand returns: a cancel during expansion discards any result,
                    // even one that is not null.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // cancelled while expanding -- do no further processing
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // expanded!
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the playlist as it was before expansion;
                        // currentPlaylist is then replaced by the expanded result.
                        AudioService.onPlaylistExpanded(playlistIn);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // save again?
                        if (saveAfterExpanding) {
                            // The save sets its own SAVING, SAVED or ERROR_SAVING status and sends
                            // its own broadcast after PLAYLIST_EXPANDED.
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        // could not expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // Reached when no playlist is current, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // An empty currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME"));
            } else if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the running task.
            if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // stop now!
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or expander still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService here and queued; onHandleIntent then
        // takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
