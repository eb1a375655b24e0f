/*
 * Runs playlist jobs in the background: each LOAD, EXPAND or SAVE intent is handled in turn on the
 * IntentService worker thread, while CANCEL is acted on at once in onStartCommand on the main
 * thread. LOAD reads a file through a Playlist.PlaylistLoader, EXPAND builds a larger playlist
 * from string-array resources through a Playlist.PlaylistExpander, and SAVE writes the current
 * playlist back to a file. Every outcome is recorded by setStatus, both in memory and in
 * SharedPreferences, so the static is* helpers can answer from any context. Results go out as
 * local broadcasts. The static currentPlaylist carries the playlist from one job to the next.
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

public class Audio294980_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and as the prefix of every action string, e.g.
     * getActionPrefix() + "action.LOAD" gives exactly the LOAD action matched in onHandleIntent.
     */
    public static final String PREFS_NAME = "com.solnorel.kicau25.id.Audio294980.PlaylistManager";    
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }
    
    /**
     * Set in onCreate and used for every result and error broadcast, so those broadcasts stay
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;  
    
    /**
     * Static so it outlives each service instance: LOAD sets it, EXPAND reads and replaces it,
     * SAVE reads it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio294980_PlaylistManager() {
        super("Audio294980_PlaylistManager");
    }
    
    /**
     * Reads the status last written by setStatus, so callers need no reference to a running
     * service; it stays UNKNOWN when the preferences are null or have no STATUS key.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    /**
     * A max age of 0 makes loadPlaylist skip its age check, so a playlist loaded this way is
     * accepted whatever its timestamp; intents without the extra get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.LOAD", null, context, Audio294980_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    } 
    
    @Override public void onCreate() { 
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While a save is in progress the loader is left alone so the write can finish; otherwise a
     * loading loader is marked CANCELLED, and a pending or running expander is cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) { 
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    /**
     * This runs on the main thread before the intent is queued, so CANCEL can reach a loader or
     * expander that the worker thread is busy with; the CANCEL intent is still passed to super and
     * later reaches onHandleIntent, which does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * Intents arrive here one at a time on the worker thread. Each branch calls setStatus first,
     * so the static helpers report LOADING, EXPANDING or SAVING while the work runs.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.LOAD".equals(action)) {
                // load playlist
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms, one day, applies only when the extra is absent.
                final long maxAge = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, and any of the
                    // three flags turns the result into CANCELLED_LOADING, even if a playlist was
                    // read.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())){ 
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {                        
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The playlist is stored before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                
                                i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(i);
                            } 
                        } else {
                            // The STATUS extra tells why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The status here is the one left by loadPlaylist.
                            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } 
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);                    
                }
            } else 
            if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.EXPAND".equals(action)) {
                // expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                
                // Taken into a local once, so a setCurrentPlaylist call from elsewhere cannot
                // change the playlist midway through the expansion.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;                
                
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    
                    // Four string-array resource ids, read as arrays and handed together to the
                    // expander.
                    int fileIds = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleIds = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionIds = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);  
                    int trackTypeIds = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag to be true and the filename to be non-empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && (intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else { 
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field so CANCEL or onDestroy can
                                // stop it. It starts from the loaded id and title, then takes
                                // description, author, category and image before expand runs.
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    String[] expandFiles = resources.getStringArray(fileIds);
                                    String[] expandTitles = resources.getStringArray(titleIds);
                                    String[] expandDescriptions = resources.getStringArray(descriptionIds);                                
                                    String[] expandTrackTypes = resources.getStringArray(trackTypeIds);
                                    
                                    expander.description = loadedPlaylist.description;
                                    expander.author = loadedPlaylist.author;
                                    expander.category = loadedPlaylist.category;
                                    expander.image = loadedPlaylist.image;
                                    expandedPlaylist = expander.expand(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();                                                    
                                }
                            }                   
                        }
                    }
                    
                    // A cancel from the main thread can land during expand, so the expander's own
                    // flag is checked after it returns.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                        
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, since
                        // currentPlaylist is only replaced below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = expandedPlaylist;
                            
                            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);                        
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);                       
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.SAVE".equals(action)) {
                // save playlist
                setStatus(PlaylistStatus.SAVING);
                
                // If nothing has been loaded or set, playlistToSave is null and savePlaylist
                // reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                
                savePlaylist(playlistToSave, filename);
            } else
            if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }            
        }
    }
    
    /**
     * The loader is kept in the field so a cancel can reach it during the read. now is taken
     * before load, so the age is measured from when loading began. With maxAge 86400000 and a
     * timestamp 90000000 ms before now, the age exceeds maxAge, the status becomes STALE and null
     * is returned. A negative age, meaning a timestamp in the future, is also STALE. A maxAge of 0
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a positive maxAge rejects playlists older than it (or dated in the future)
                    long playlistAge = now - loader.timestamp;
                    if ((maxAge > 0L) && ((playlistAge < 0L) || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }            
        } 
        
        return playlist;
    }
    
    /**
     * On success the method returns right after the PLAYLIST_SAVED broadcast. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast. Because the status stays SAVING during the write, onDestroy leaves this loader
     * uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);                
                broadcastManager.sendBroadcast(intent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();    
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);                        
    }
    
    /**
     * The in-memory field feeds the STATUS extras of later broadcasts. commit writes
     * synchronously, which is fine on the worker thread and makes the stored status current before
     * the next broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Callers call setStatus first, since STATUS is always taken from the current field; FILENAME
     * and PLAYLIST_ID are added only when non-null, so receivers have to allow for either extra
     * being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) { 
            intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist shared across jobs, which may be null until a LOAD succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
