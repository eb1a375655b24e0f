/*
 * Loads, expands and saves one playlist at a time on the IntentService worker thread, and reports
 * each outcome to the app through local broadcasts. LOAD reads a file, checks its age and stores
 * the parsed result in the static loadedPlaylist; EXPAND builds a larger playlist from four
 * string-array resources and replaces loadedPlaylist with it; SAVE writes loadedPlaylist to a
 * file. EXPAND and SAVE therefore need a prior successful LOAD or a call to setLoadedPlaylist, or
 * they end in an error broadcast. Every status change is also written to shared preferences, so
 * the static query helpers can see progress from any component without a service instance. Cancel
 * requests bypass the queue in onStartCommand, which sets volatile flags that the worker thread
 * checks after each step.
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
 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read on
 * the worker thread by onHandleIntent, so each write must become visible across threads.
 */
public class Audio294987_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance and is shared between the LOAD, EXPAND and
     * SAVE handlers and the static accessors for as long as the process lives.
     */
    private static Playlist                     loadedPlaylist;

    /**
     * Action and broadcast names share this prefix, but extra keys use the separate EXTRA_PREFIX
     * below, so senders must use these constants rather than build keys from getActionPrefix().
     */
    public static final String                                           ACTION_PREFIX                                        = "com.solnorel.kicau25.id.Audio294987.PlaylistManager.";

    public static final String                                           ACTION_LOAD                                          = ACTION_PREFIX
            + "action"                                   +
            ".LOAD";

    public static final String                                           ACTION_EXPAND                                        = ACTION_PREFIX
            + "action"                                   +
            ".EXPAND";

    public static final String                                           ACTION_SAVE                                          = ACTION_PREFIX
            + "action"                                   +
            ".SAVE";

    public static final String                                           ACTION_CANCEL                                        = ACTION_PREFIX
            + "action"                                   +
            ".CANCEL";

    public static final String                                           BROADCAST_ERROR                                      = ACTION_PREFIX
            + "broadcast"                                   +
            ".ERROR";

    public static final String                                           BROADCAST_PLAYLIST_LOADED                            = ACTION_PREFIX
            + "broadcast"                                   +
            ".PLAYLIST_LOADED";

    public static final String                                           BROADCAST_PLAYLIST_NOT_LOADED                        = ACTION_PREFIX
            + "broadcast"                                   +
            ".PLAYLIST_NOT_LOADED";

    public static final String                                           BROADCAST_PLAYLIST_EXPANDED                          = ACTION_PREFIX
            + "broadcast"                                   +
            ".PLAYLIST_EXPANDED";

    public static final String                                           BROADCAST_PLAYLIST_SAVED                             = ACTION_PREFIX
            + "broadcast"                                   +
            ".PLAYLIST_SAVED";

    private static final String                                          EXTRA_PREFIX                                         = "com.solnorel.kicau25.id.PlaylistManager."
            + "extra"                                   +
            ".";

    public static final String                                           EXTRA_FILENAME                                       = EXTRA_PREFIX
            + "FILENAME";

    public static final String                                           EXTRA_MAX_AGE_MILLISECS                              = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    public static final String                                           EXTRA_FILES_RES_ID                                   = EXTRA_PREFIX
            + "FILES_RES_ID";

    public static final String                                           EXTRA_TITLES_RES_ID                                  = EXTRA_PREFIX
            + "TITLES_RES_ID";

    public static final String                                           EXTRA_DESCRIPTIONS_RES_ID                            = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    public static final String                                           EXTRA_TRACK_TYPES_RES_ID                             = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    public static final String                                           EXTRA_STATUS                                         = EXTRA_PREFIX
            + "STATUS";

    public static final String                                           EXTRA_PLAYLIST_ID                                    = EXTRA_PREFIX
            + "PLAYLIST_ID";

    public static final String                                           EXTRA_SAVE_AFTER_EXPANDING                           = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    /**
     * Preference file that holds only the status, stored under PREF_STATUS as the enum constant's
     * name.
     */
    public static final String                                           PREF_STORE_NAME            = "com.solnorel.kicau25.id.Audio294987.PlaylistManager";

    public static final String                                           PREF_STATUS                                          = "STATUS";

    /**
     * Used for both loading and saving: each load or save replaces it, and a cancel acts only on
     * the most recently created task.
     */
    private volatile Playlist.PlaylistLoader ioTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus                                 status                                                         = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; LOAD and EXPAND check it on the worker
     * thread.
     */
    private volatile boolean                                                             cancelled;

    private LocalBroadcastManager            broadcastManager;

    public Audio294987_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio294987_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; with a max age of 0 the age test in
     * loadPlaylist is skipped because it requires maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filenameForLoading)
    {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio294987_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filenameForLoading);

        // Load even if playlist is outdated.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, unreadable, stale, or the
     * loader was cancelled or failed. In the last two cases no status is set here, so the status
     * stays LOADING and onHandleIntent decides whether to report a cancel or an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        ioTask = new Playlist.PlaylistLoader();

        if (ioTask != null)
        {
            try
            {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long loadTime             = System.currentTimeMillis();
                ioTask.load(this, filename);

                if (!ioTask.isCancelled() && !ioTask.hasFailed())
                {
                    // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
                    // loadTime, the age exceeds the limit and the result is STALE; a negative age,
                    // from a timestamp in the future, is also STALE.
                    long  ageOfPlaylistMillis = loadTime - ioTask.timestamp;

                    if ((maxAgeMillis > 0)
                            && ((ageOfPlaylistMillis < 0) || (ageOfPlaylistMillis > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        Playlist parsedPlaylist = ioTask.createPlaylist(this);
                        result = parsedPlaylist;
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent publishes the playlist as
                        // loadedPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(parsedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the last stored status. If no status has been stored yet,
     * {@link PlaylistStatus#UNKNOWN} is returned.
     * @param contextWrapper Needed to access the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS)))
        {
            // Enum.valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE intents will work on.
     */
    static void setLoadedPlaylist(Playlist playlistToLoad)
    {
        loadedPlaylist = playlistToLoad;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // Setting SAVING here also covers a save started from EXPAND; while the status is
            // SAVING, onDestroy leaves the IO task running.
            setStatus(PlaylistStatus.SAVING);
            ioTask = new Playlist.PlaylistLoader(playlist);

            if (ioTask == null)
            {
                return;
            }

            try
            {
                ioTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                // The return keeps a successful save from falling through to the error path below;
                // an IOException from save does fall through.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case broadcastError leaves EXTRA_FILENAME out.
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so that the field and the stored value stay the same.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // Persist the status so that it can be read back via readStatus().
        SharedPreferences sharedPreferences = getSharedPreferences(Audio294987_PlaylistManager.PREF_STORE_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(Audio294987_PlaylistManager.PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. The stored value also outlives the service and the process.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the failing status first and then
     * broadcast, which tells listeners the reason.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /** Returns null if no playlist is loaded right now. */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /** Whether playlist is currently loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Reads the stored status, not the service field, so it works from any component while the
        // service is not running.
        final PlaylistStatus playlistStatus = readStatus(context);

        return ((playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /** Whether playlist is currently saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus playlistStatus = readStatus(context);

        return ((playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /** Whether playlist is currently still being expanded. */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here so it exists before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel ongoing loading and expansion when the service is terminated.
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING))
        {
            // Stop the IO task only if it is running at all.
            if ((ioTask != null) && (ioTask.isLoading() || ioTask.isSaving()))
            {
                // Marks the loader as cancelled so that the worker thread's cancel checks see it
                // after the service is torn down.
                ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, including a save that follows an
        // expansion.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time; an action that matches none of
        // the branches does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked, so an empty name still ends
                // with ERROR_LOADING and an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filenameForLoading = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((filenameForLoading != null) && !"".equals(filenameForLoading))
                {
                    // This local variable shadows the static field, which is why the static one is
                    // assigned below through the class name.
                    Playlist loadedPlaylist = loadPlaylist(filenameForLoading, maxAgeMilliseconds);

                    // Cancelled?
                    if (cancelled || (ioTask != null && ioTask.isCancelled())
                            || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameForLoading, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make the loaded playlist available as current one.
                            Audio294987_PlaylistManager.loadedPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameForLoading);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // The status may already be STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist; only an unchanged LOADING (loader failed without an
                        // exception) is turned into ERROR_LOADING, so EXTRA_STATUS tells listeners
                        // the reason.
                        if (status == PlaylistStatus.LOADING)
                        {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filenameForLoading);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameForLoading, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Works on whatever loadedPlaylist holds; if it is null, no expansion happens and
                // ERROR_EXPANDING is broadcast with a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                String notExpandedPlaylistFilename = null;
                boolean savePlaylistAfterExpanding = false;

                if (playlistToExpand != null)
                {
                    playlistId = playlistToExpand.id;
                    // Each missing resource id defaults to 0, which is not a valid resource, so
                    // getStringArray would throw; the sender must supply all four ids.
                    final int fileListIdentifier = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitleListIdentifier = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionListIdentifier = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeListIdentifier = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    notExpandedPlaylistFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename makes this true when the save flag is set, so savePlaylist
                    // then gets null and reports ERROR_SAVING; only an empty string turns the save
                    // off.
                    savePlaylistAfterExpanding = !"".equals(notExpandedPlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked once before the work starts; a cancel that arrives
                    // during expansion is caught by the expander check below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The new expander replaces any earlier one, so cancel requests and
                            // onDestroy act on this expansion.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);

                            if (expander != null)
                            {
                                final String[]      fileList = resources
                                        .getStringArray(fileListIdentifier);
                                final String[]      trackTitles = resources
                                        .getStringArray(trackTitleListIdentifier);
                                final String[]      trackDescriptions = resources
                                        .getStringArray(trackDescriptionListIdentifier);
                                final String[]      trackTypes = resources
                                        .getStringArray(trackTypeListIdentifier);

                                // Copy the playlist's attributes onto the expander.
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.image = playlistToExpand.image;

                                // Build the expanded playlist from the resource arrays.
                                expandedPlaylist = expander
                                        .expand(fileList, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the expander was cancelled during the run, any playlist it built is
                    // discarded and loadedPlaylist is left unchanged.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Make the expanded playlist available as current one.
                        Audio294987_PlaylistManager.loadedPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If instructed to do so, also save the playlist after it has been expanded.
                    if (savePlaylistAfterExpanding)
                    {
                        // The save runs after the expanded broadcast, so for a successful save the
                        // final status is SAVED, not EXPANDED.
                        savePlaylist(expandedPlaylist, notExpandedPlaylistFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, possibly an expanded one; if none is loaded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = loadedPlaylist;
                final String   playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread even while the worker is busy, so a cancel can reach a load or
     * expansion that is already running instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancel requests take effect right away, before they reach the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            // First stop the IO task.
            if (ioTask != null)
            {
                ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Now stop the expander.
            if (expander != null)
            {
                expander.cancel();
            }

            // The CANCEL intent is still passed to super below and queued; when it reaches
            // onHandleIntent it does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
