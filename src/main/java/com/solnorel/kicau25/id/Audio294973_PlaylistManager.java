/*
 * Runs playlist loading, expansion from string-array resources and saving as a queued background
 * service, and reports each outcome through local broadcasts. onHandleIntent picks a branch by the
 * intent action and calls loadPlaylist, the expansion steps or savePlaylist. Each step records its
 * progress through setStatus, which writes the status to a field and to shared preferences, so
 * getStoredStatus and the is* checks can read it from any context. The static currentPlaylist
 * holds the latest loaded or expanded playlist, and EXPAND and SAVE work on it, so a LOAD or
 * setCurrentPlaylist must set it first. CANCEL is handled in onStartCommand, which sets flags that
 * the worker checks between steps.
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

public class Audio294973_PlaylistManager extends IntentService {

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
     * stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.LOAD", null, context, Audio294973_PlaylistManager.class);
        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return i;
    }

    /**
     * Reads the status last written by setStatus from the same preferences file, so callers can
     * check progress without a running service; returns UNKNOWN if nothing was stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // default status to return if no value can be retrieved from the stored status...
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // check if a status value has previously been stored...
        SharedPreferences sp = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // since a status value has previously been stored, we'll use that...
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string is the enum name written by setStatus, so valueOf maps it back to
            // the same constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Dropping the trailing dot gives the preferences file name
     * "com.solnorel.kicau25.id.Audio294973.PlaylistManager". getStoredStatus and setStatus both
     * use it and must stay in step.
     */
    public static String getActionPrefix() {
        return "com.solnorel.kicau25.id.Audio294973.PlaylistManager.";
    }

    /**
     * EXPANDING counts here and also in isSaving, so both checks report true while an expansion
     * runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Static, so it is shared across service instances in the process and outlives the service; it
     * is written after a successful load or expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only by CANCEL and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio294973_PlaylistManager() {
        super("Audio294973_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; a load in progress is.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                // A missing extra falls back to one day: 1000 * 60 * 60 * 24 = 86,400,000 ms;
                // createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60l * 60l * 24l);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading because CANCEL can arrive from the
                    // main thread at any moment; the expander check also covers an expansion
                    // started earlier by this instance.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else {
                            // Without cancellation, a null result carries the status that
                            // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, in the
                            // broadcast.
                            Intent i = new Intent();
                            i.setAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else { // cancelled case
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else { // filename null/empty case
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four resource ids name string arrays that are passed side by side to
                    // expand; each defaults to 0 when the extra is missing.
                    final int filesId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                    // A save after expansion needs the SAVE_AFTER_EXPANDING extra and a filename
                    // that is not empty; savePlaylist then turns a null filename into
                    // ERROR_SAVING.
                    final boolean propogateExpansion = (!"".equals(filename) && intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // This early check skips reading resources when CANCEL has already arrived.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets id and title at construction and the remaining
                            // metadata afterwards, so the expanded playlist keeps the current
                            // playlist's description, author, category and image.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                Playlist resourcePlaylist = null;
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.image = playlist.image;
                                resourcePlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                expandedPlaylist = resourcePlaylist;
                            }
                        }
                    }
                    // A cancelled expander takes priority, so any playlist it built is dropped and
                    // currentPlaylist is left unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and to SAVED or ERROR_SAVING.
                        if (propogateExpansion) {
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
            } else if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches running work at once instead of waiting behind it.
            if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy; the CANCEL intent still goes on to super and is
                // queued, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeded and is fresh enough; every other outcome
     * returns null and leaves its reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = (now - playlistLoader.timestamp);
                    // With maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000 and
                    // the playlist is FRESH; a timestamp in the future gives a negative age and
                    // counts as STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces playlistLoader, so onDestroy and CANCEL act on the save loader from
            // here on.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the stored value is in
                // place before any broadcast that follows.
                spe.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; the filename marks load and
     * save errors, the playlist id marks expansion errors, and either may be left out.
     */
    private void broadcastError(String requestItem, String expansionItem) {
        Intent i = new Intent();
        i.setAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
        if (requestItem != null) {
            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", requestItem);
        }
        if (expansionItem != null) {
            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", expansionItem);
        }
        broadcastManager.sendBroadcast(i);
    }
}
