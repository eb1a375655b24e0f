/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through a stored status and local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through a Playlist.PlaylistLoader, EXPAND rebuilds the static loaded playlist from
 * resource string arrays with a Playlist.PlaylistExpander and can then save it, and SAVE writes
 * the loaded playlist. Each status change is kept in a field and also written to shared
 * preferences, so the static query helpers can read it from other components. CANCEL is acted on
 * in onStartCommand on the main thread, which sets flags that the worker checks after each long
 * step.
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

public class Audio294943_PlaylistManager extends IntentService
{
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   * setStatus mirrors every change into shared preferences.
   */
  private volatile PlaylistStatus status;
  /**
   * Static, so it is shared across service instances. LOAD and EXPAND set it and EXPAND and SAVE
   * read it.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Held in fields rather than locals so that a CANCEL handled in onStartCommand, or onDestroy,
   * can reach the loader or expander the worker is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  
  public Audio294943_PlaylistManager()
  {
    super("Audio294943_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this extra
   * gets the 24-hour default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.LOAD", null, context, Audio294943_PlaylistManager.class);
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * The action strings and the broadcast strings both begin with this prefix, for example
   * "...PlaylistManager.broadcast.ERROR", so receivers can build the names from it.
   */
  public static String getActionPrefix()
  {
    return "com.solnorel.kicau25.id.Audio294943.PlaylistManager.";
  }
  /**
   * Returns UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.solnorel.kicau25.id.Audio294943.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String stored = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(stored);
    }
    return result;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status_ = readStatus(context);
    // EXPANDING counts as loading here, so a caller that asks isLoading also sees the expand
    // phase.
    boolean result = status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING;
    return result;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    boolean result = readStatus(context) == PlaylistStatus.EXPANDING;
    return result;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus current = readStatus(context);
    boolean result = current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    return result;
  }

  /**
   * Returns null on cancel, loader failure, stale data, a missing file or an IOException. Every
   * one of these except cancel sets a matching status, which the not-loaded broadcast in
   * onHandleIntent then carries.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // The new loader is stored in the field before load runs, so a CANCEL arriving during load can
    // mark it CANCELLED.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The time is taken before load, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A failure is recorded as ERROR_LOADING; a cancel is reported by onHandleIntent.
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          if (!this.loader.isCancelled()) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }

        // For example, with now = 1,000,000, timestamp = 900,000 and the default max age of
        // 86,400,000 ms, age is 100,000, so the data is fresh. A negative age, meaning the
        // timestamp is in the future, is also treated as stale.
        long age = now - this.loader.timestamp;
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
        {
          this.setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = this.loader.createPlaylist(this);
        this.setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the new playlist before onHandleIntent sends the loaded
        // broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * commit writes synchronously, so a component calling readStatus after receiving a broadcast
   * sees this status.
   */
  private void setStatus(PlaylistStatus s)
  {
    this.status = s;
    SharedPreferences prefs = this.getSharedPreferences("com.solnorel.kicau25.id.Audio294943.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", s.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The current status name is included so receivers can tell the causes of an error apart. The
   * filename and the id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
    {
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null)
    {
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set here because onCreate runs before onStartCommand and onHandleIntent, and every broadcast
    // path depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is left untouched. Otherwise a loader that is loading or
    // saving is marked CANCELLED.
    if (this.status != PlaylistStatus.SAVING)
    {
      if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.LOAD".equals(action))
      {
        // Set first so that isLoading reports true for the whole load.
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600000);
        // An empty or missing filename fails at once. An empty filename is still put into the
        // error broadcast, and a null one is left out.
        if (filename == null || "".equals(filename))
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }

        Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
        // On cancel, loadPlaylist leaves the status at LOADING. This replaces it with
        // CANCELLED_LOADING and sends an error broadcast instead of the loaded or not-loaded one.
        if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
        {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
          return;
        }

        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The static field is updated before sendBroadcast, so a receiver that calls
            // getLoadedPlaylist gets the new playlist.
            loadedPlaylist = playlist;
            loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }

          return;
        }
        // Reached when loadPlaylist returned null without a cancel. The STATUS extra then holds
        // NOT_FOUND, STALE or ERROR_LOADING.
        action = "com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(action);
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      else if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the static playlist left by an earlier LOAD or EXPAND. Without one it
        // reports ERROR_EXPANDING with no id.
        Playlist source = loadedPlaylist;
        if (source == null)
        {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
        String playlistId = source.id;
        // All four ids must be supplied. A missing extra gives 0, which names no resource, and
        // getStringArray would then throw Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, but savePlaylist then rejects it and reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expanded = null;
        if (this.cancelled)
        {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = this.getResources();
          if (resources != null)
          {
            // The expander copies the source's id, title, description, author, category and image,
            // so only the tracks come from the resource arrays.
            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = source.description;
              this.expander.author = source.author;
              this.expander.category = source.category;
              this.expander.image = source.image;
              expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A CANCEL that arrives during expand is caught here, after the work, and it wins over any
        // result.
        if (this.expander != null && this.expander.isCancelled())
        {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlistId);
          return;
        }

        if (expanded != null)
        {
          this.setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist, not the expanded one.
          AudioService.onPlaylistExpanded(source);
          if (expanded != null)
          {
            action = "com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(action);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the static one before the broadcast, so a later SAVE
            // writes the expanded version.
            loadedPlaylist = expanded;
            expandedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }

          // Saving runs after the expanded broadcast, and it overwrites EXPANDED with SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
          {
            this.savePlaylist(expanded, filename);
          }
          return;
        }
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, playlistId);
        return;
      }
      else if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.SAVE".equals(action))
      {
        this.setStatus(PlaylistStatus.SAVING);
        // If no playlist has been loaded, pl is null and savePlaylist reports ERROR_SAVING.
        this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME"));
        return;
      }
      else if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
        return;
      }
    }
  }
  
  /**
   * Wraps the playlist in a new loader and stores it in the field, which lets onDestroy see
   * isSaving. A null playlist, a null or empty filename, or an IOException all fall through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist pl, String filename)
  {
    if (pl != null && filename != null && !"".equals(filename))
    {
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(pl);
      if (this.loader != null)
      {
        try
        {
          this.loader.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(savedIntent);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Handled here on the main thread because onHandleIntent processes intents one at a time, so
      // a queued CANCEL would run only after the current work ends. stopSelf leads to onDestroy,
      // and super still queues this intent, which onHandleIntent ignores.
      if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
        {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null)
        {
          this.expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
