/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * records each step's PlaylistStatus in private SharedPreferences, which the static helpers read
 * back, and it reports results with local broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader and, on success, puts the result in the static currentPlaylist. EXPAND
 * builds a larger playlist from that current one using four string-array resources, and can save
 * it afterwards. SAVE writes currentPlaylist to a file. CANCEL is caught in onStartCommand on the
 * main thread, where it sets a volatile flag and cancels the live loader and expander; the worker
 * checks these around its load and expand steps.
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

public class Audio294995_PlaylistManager extends IntentService {
    /**
     * Builds a LOAD intent for the given file. A max age of 0 turns off the staleness test in
     * loadPlaylist, which only runs for positive ages, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.LOAD", null, context, Audio294995_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the store ends up
     * cancelled or failed. Only a fresh read sets FRESH and notifies AudioService. A cancelled or
     * failed store leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus error;
        // The new loader replaces the previous one in the field, so CANCEL in onStartCommand and
        // the check in onDestroy reach the operation now running.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is taken before the load, and age is now minus timestamp. Example:
                // with a max age of 86400000 and a file modified 90000000 ms earlier, the result
                // is STALE. A timestamp in the future gives a negative age, which also counts
                // as stale.
                final long now = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);
                // Age is tested only after a full, successful read, so a stale file is still read
                // completely before it is rejected.
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    final long age = now - this.playlistStore.timestamp;
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist object is built only once the age test passes. AudioService
                    // hears of it before onHandleIntent stores it in currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    playlist = this.playlistStore.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.playlistStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                error = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from a catch block, because the try block returns on every path that
            // does not throw.
            this.setStatus(error);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted value, so it reflects the last setStatus made by any instance of the
     * service, even one already destroyed. With no stored key it gives UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.solnorel.kicau25.id.Audio294995.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix() {
        return "com.solnorel.kicau25.id.Audio294995.PlaylistManager.";
    }
    
    /**
     * The static field is shared by all instances and by the EXPAND and SAVE handlers. It lasts
     * only as long as the process.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio294995_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, such as a SAVE before anything was loaded, or a null or empty name
        // fails at once with ERROR_SAVING; no store is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the write so that onDestroy leaves this store alone instead of
        // marking it cancelled mid-save.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, fileName);
            // SAVED is committed before the broadcast, so a receiver that calls getStatus sees the
            // final state.
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * Keeps an in-memory copy for broadcastError and onDestroy. It writes the name with commit,
     * which is synchronous, so getStatus in other components already sees the new value when the
     * broadcast that follows arrives.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.solnorel.kicau25.id.Audio294995.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current in-memory status, so callers set the status first. The
     * file name and id extras are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio294995_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a single expand makes both
     * return true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio294995_PlaylistManager() {
        super("Audio294995_PlaylistManager");
        // Sets only the in-memory value; the stored preference keeps whatever an earlier instance
        // wrote until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every handler can use the broadcast
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left running when the service is destroyed; a loader that is still
        // loading is marked cancelled instead.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is validated, so even a rejected request
                // passes briefly through LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default of 86400000 ms (24 hours) applies;
                // createLoadIntent always passes 0.
                final long longExtra = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Any cancellation turns the result into CANCELLED_LOADING. That includes the flag
                // set by CANCEL, a cancelled store, and a cancelled builder.
                if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                    if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only by a load that succeeded and was
                            // not cancelled.
                            Audio294995_PlaylistManager.currentPlaylist = loadPlaylist;
                            intent2.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", stringExtra);
                            intent2.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else {
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent3.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", stringExtra);
                        this.broadcastManager.sendBroadcast(intent3);
                    }
                    return;
                }
                // The cancelled flag is never reset, so once CANCEL arrives, every later LOAD
                // handled by this instance ends here.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(stringExtra, null);
            } else if ("com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works from whatever currentPlaylist holds, so a LOAD or
                // setCurrentPlaylist must come first; otherwise it ends with ERROR_EXPANDING and
                // no id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio294995_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // All four resource ids must be supplied. A missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    final int intExtra = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                    // The save runs only when it is requested and the name is not empty. A null
                    // name passes this test, and savePlaylist then turns it into ERROR_SAVING.
                    final boolean booleanExtra = !"".equals(stringExtra2)
                            && intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist build = null;
                    // This is checked before building, and it stays true for the rest of this
                    // instance's life once CANCEL has arrived.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is kept in a field so that CANCEL and onDestroy can stop
                            // it from the main thread while expand runs.
                            this.playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.playlistBuilder != null) {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                this.playlistBuilder.description = currentPlaylist.description;
                                this.playlistBuilder.author = currentPlaylist.author;
                                this.playlistBuilder.category = currentPlaylist.category;
                                this.playlistBuilder.image = currentPlaylist.image;
                                // The arrays are passed in a fixed order: files, titles,
                                // descriptions, then track types.
                                build = this.playlistBuilder.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // A cancellation during expand overrides any playlist that was built, so the
                    // result is discarded.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                        return;
                    }
                    if (build != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion, because
                        // currentPlaylist is replaced by build only a few lines later.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (build != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            Audio294995_PlaylistManager.currentPlaylist = build;
                            intent4.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", build.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so the status then moves
                        // on from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                        if (booleanExtra) {
                            this.savePlaylist(build, stringExtra2);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
                // playlist or no file name.
                this.savePlaylist(Audio294995_PlaylistManager.currentPlaylist, intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so CANCEL acts on the current job instead of waiting in the queue. The volatile fields
        // make these writes visible to the worker.
        if (intent != null && "com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            this.stopSelf();
        }
        // The intent is still handed to the superclass, which queues it for onHandleIntent like
        // any other action.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    /**
     * The loader and builder fields are volatile because the worker writes them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus value for this instance; broadcastError and onDestroy read it
     * without going to SharedPreferences.
     */
    private volatile PlaylistStatus status;
}
