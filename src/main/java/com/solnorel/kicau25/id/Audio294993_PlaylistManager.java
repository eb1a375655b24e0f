/*
 * Runs playlist load, expand and save requests one at a time on the background worker of an
 * IntentService, storing each step's status in shared preferences and announcing results through
 * local broadcasts. onStartCommand sees each intent first, on the main thread, and turns CANCEL
 * into flags that the worker checks between steps; onHandleIntent then dispatches LOAD, EXPAND or
 * SAVE. The loaded or expanded playlist is kept in a static field, so other code reads it through
 * getCurrentPlaylist, and the static status helpers read the stored status without a service
 * instance. EXPAND and SAVE work on that shared playlist, so they need it set first by LOAD, an
 * earlier EXPAND or setCurrentPlaylist.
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

public class Audio294993_PlaylistManager
    extends IntentService
{
    /**
     * Mirrors the last value given to setStatus; broadcasts read it for their STATUS extra. It is
     * volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it on success, and
     * SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent on the main thread and never cleared in this class, so every later
     * check in this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the latest load or save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast in this class
     * goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio294993_PlaylistManager()
    {
        super("Audio294993_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the age check in loadPlaylist, so
     * a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.LOAD", null, context, Audio294993_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
     * cancelled read leaves the status unchanged, so it stays LOADING; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader file = loader;
        Playlist playlist = null;
        if (file != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before reading, so a slow read does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, with maxAge 60000 and a timestamp 90000 ms before now, age is
                    // 90000 and the result is STALE; with maxAge 0 the check is skipped.
                    long age = now - loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is stored and the audio service told before returning; the caller
                    // still checks for cancellation before publishing the playlist.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException notFound)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, since the try block returns on every other
            // path.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, so any component can query it without the service;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.solnorel.kicau25.id.Audio294993.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return playlistStatus;
        }
    }

    /**
     * Prefix shared by this service's action and broadcast names; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix()
    {
        return "com.solnorel.kicau25.id.Audio294993.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is present and the file name is neither null nor empty; a
     * missing argument or an IOException ends as ERROR_SAVING with an error broadcast carrying the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a CANCEL arriving in onStartCommand can reach the loader
            // while it saves.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the preferences together; commit finishes the write before returning,
     * so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.solnorel.kicau25.id.Audio294993.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as STATUS, so each caller stores the failure status first. The file
     * name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, so during an expansion isExpanding, isLoading and isSaving
     * all return true.
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is loading or saving is marked cancelled unless the status is SAVING; in
        // that case it is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.LOAD".equals(action))
            {
                // Stored first, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; intents from createLoadIntent
                // always carry 0, which turns the age check off.
                long maxAge = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                // A missing extra also ends here, because getStringExtra then returns null.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load returns and wins over a loaded playlist,
                // which is then neither stored nor announced.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Stale, missing and failed loads are reported as not loaded, with the status
                // loadPlaylist stored, such as STALE or NOT_FOUND.
                if (playlist == null)
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            }
            if ("com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.EXPAND".equals(action))
            {
                // Stored before the null check, so even a missing source passes through EXPANDING
                // before ending as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourceId = source.id;
                Playlist expanded = null;
                // Each extra is the id of a string array resource; the four arrays go to expand in
                // this order.
                int filesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
                // A null name does not count as empty in this test, so a null name with the save
                // flag set reaches savePlaylist and ends as ERROR_SAVING.
                boolean emptyFileName = "".equals(fileName);
                boolean saveAfterExpanding = false;
                if (!emptyFileName)
                {
                    boolean saveRequested = intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    saveAfterExpanding = false;
                    if (saveRequested)
                    {
                        saveAfterExpanding = true;
                    }
                }
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else
                if (source != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from the source's id and title and is then given the
                        // source's description, image, author and category.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = source.description;
                            playlistExpander.image = source.image;
                            playlistExpander.author = source.author;
                            playlistExpander.category = source.category;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expand is seen here, after the expander returns.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }
                if (expanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }
                // AudioService is given the source playlist, before the shared field is replaced
                // with the expanded one.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(source);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // The save uses the expanded playlist, and its result status replaces EXPANDED.
                if (saveAfterExpanding)
                {
                    savePlaylist(expanded, fileName);
                    return;
                }
            } else
            if ("com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING holds from here on; savePlaylist turns it into ERROR_SAVING when there is
                // no shared playlist or no usable file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME"));
                return;
            } else
            {
                // Cancelling is handled in onStartCommand
                "com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.CANCEL".equals(action);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // This runs on the main thread as each intent arrives, so a cancel reaches work
            // already running on the worker instead of queueing behind it.
            if ("com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and the resulting onDestroy checks the loader
                // and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
