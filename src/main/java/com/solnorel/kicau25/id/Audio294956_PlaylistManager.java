/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports outcomes through LocalBroadcastManager broadcasts whose actions share the
 * prefix from getActionPrefix. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static readStatus, isLoading, isExpanding and isSavingOrExpanding
 * helpers can answer without a service instance. The loaded or expanded playlist sits in a static
 * field that the other requests read and replace. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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

public class Audio294956_PlaylistManager extends IntentService
{
  /**
   * Incoming actions are matched against getActionPrefix() plus these suffixes, so senders must
   * build the full prefixed action string, as createLoadIntent does.
   */
  private static String INTENT_ACTION_LOAD = "action.LOAD";
  private static String INTENT_ACTION_SAVE = "action.SAVE";
  private static String INTENT_ACTION_EXPAND = "action.EXPAND";
  private static String INTENT_ACTION_CANCEL = "action.CANCEL";

  /**
   * broadcastError sends the BROADCAST_PLAYLIST_SAVE_ERROR action for load, expand and save
   * failures alike; receivers tell them apart by the EXTRA_STATUS extra.
   */
  private static String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
  private static String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
  private static String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
  private static String BROADCAST_PLAYLIST_SAVE_ERROR = "broadcast.ERROR";
  private static String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
  
  private static String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
  private static String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
  private static String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
  private static String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
  private static String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";
  
  private static String PREFERENCES_ID = "com.solnorel.kicau25.id.Audio294956.PlaylistManager";
  private static String PREFERENCES_KEY_STATUS = "STATUS";
  
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a service instance; LOAD and EXPAND replace it and SAVE writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by a CANCEL in onStartCommand and never reset in this class, so it also stops every later
   * LOAD or EXPAND handled by the same instance.
   */
  private volatile boolean cancelled;
  /**
   * This field and expander are volatile because onStartCommand and onDestroy cancel them from the
   * main thread while the worker thread uses them.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  public Audio294956_PlaylistManager() {
    super("Audio294956_PlaylistManager");
  }
  
  /**
   * The max age of 0 makes loadPlaylist accept the file whatever its timestamp; leaving the extra
   * out instead gives the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(getActionPrefix() + INTENT_ACTION_LOAD, null,
            context, Audio294956_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  
      return intent;
  }
  
  /**
   * Reads the persisted status rather than a service field, so it works from any ContextWrapper
   * even with no service running; with no stored key it gives UNKNOWN.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREFERENCES_KEY_STATUS)) {
        final String ps = prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        // setStatus stores status.name(), which valueOf turns back into the same constant.
        status = PlaylistStatus.valueOf(ps);
      }
    }
    
    return status;
  }
  
  /**
   * This gives, for example, "com.solnorel.kicau25.id.Audio294956.PlaylistManager.action.LOAD".
   */
  public static String getActionPrefix() {
      return PREFERENCES_ID + ".";
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Keeps the field and the persisted copy in step; commit writes before returning, and the
   * callers here run on the worker thread.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFERENCES_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status, so callers set it first; the filename and playlist
   * id extras are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
      intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVE_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
          intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.broadcastManager.sendBroadcast(intent);
  }
  
  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading and also as saving, so both this and isSavingOrExpanding are
    // true while an expansion runs.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While status is SAVING the loader is left alone so the save can finish; otherwise a loader
    // still loading or saving is marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    }
    
    // A pending or running expansion is cancelled whatever the status.
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This returns null when the read was cancelled (status stays as the caller left it) or failed
   * (status becomes ERROR_LOADING), when the file is stale, or when it is missing or unreadable.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile != null) {
        try {
          // Captured before the read, so age is measured from when loading began.
          final long now = System.currentTimeMillis();
          this.playlistFile.load(this, filename);
          // A cancelled read returns without changing status; onHandleIntent then reports
          // CANCELLED_LOADING.
          if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
            if (!this.playlistFile.isCancelled()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
          }
          // Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before now gives an age
          // over the limit, so status becomes STALE and null is returned; a timestamp after now
          // gives a negative age, also stale unless maxAge is non-positive.
          final long age = now - this.playlistFile.timestamp;
          
          // A non-positive maxAge accepts the file whatever its age
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            playlist = this.playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        catch (final FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }
    
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // Fails at once for a null playlist, such as a SAVE while currentPlaylist is null, or for a
    // null or empty filename.
    if (playlist == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    
    // SAVING is set before the loader is stored in playlistFile, so onDestroy leaves this save
    // running.
    setStatus(PlaylistStatus.SAVING);
    this.playlistFile = new Playlist.PlaylistLoader(playlist);
    if (this.playlistFile == null) return;
      
    try {
      this.playlistFile.save(this, filename);
      // SAVED is set before the broadcast so receivers that call readStatus see it.
      setStatus(PlaylistStatus.SAVED);
        
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    
    return;
  }
  
  /**
   * Runs on the IntentService worker thread, one intent at a time; each branch but CANCEL sets an
   * in-progress status first and ends in a broadcast.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
      if (intent == null) {
          return;
      }
        
        final String action = intent.getAction();
        if ((getActionPrefix() + INTENT_ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            // Status goes from LOADING straight to ERROR_LOADING; the error broadcast has no
            // filename extra when it is null.
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Catches a cancel from onStartCommand or onDestroy that arrived during the read, and
            // overrides whatever status loadPlaylist left.
            if (this.cancelled || (playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
                return;
            }
            
            if (playlist != null) {
                final Intent bintent = new Intent();
                bintent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast so receivers calling
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                bintent.putExtra(EXTRA_FILENAME, filename);
                bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(bintent);
            }
            else {
                final Intent bintent = new Intent();
                bintent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
                bintent.putExtra(EXTRA_STATUS, this.status.name());
                bintent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(bintent);
            }
            return;
        }
        else if ((getActionPrefix() + INTENT_ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist cur_playlist = currentPlaylist;
            // Expansion starts from the playlist already loaded; with none it ends as
            // ERROR_EXPANDING with no id in the broadcast.
            if (cur_playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            final String playlistId = (cur_playlist != null) ? cur_playlist.id : null;
            // Missing resource-id extras default to 0 and are passed to getStringArray as they
            // are.
            final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null one does not, and savePlaylist then ends
            // in ERROR_SAVING.
            final boolean doSaveAfterExpand = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // Checked only once before the arrays are read; a CANCEL arriving during expand()
            // reaches the expander through its own cancel().
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, cur_playlist.id);
                return;
            }
            else if (cur_playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    this.expander = new Playlist.PlaylistExpander(cur_playlist.id, cur_playlist.title);
                    if (this.expander != null) {
                        final String[] filesArray    = res.getStringArray(files);
                        final String[] titlesArray   = res.getStringArray(titles);
                        final String[] descsArray    = res.getStringArray(descriptions);
                        final String[] trackTypesArray = res.getStringArray(trackTypes);
                        // The expanded playlist inherits description, author, category and image
                        // from the current one.
                        this.expander.description = cur_playlist.description;
                        this.expander.author = cur_playlist.author;
                        this.expander.category = cur_playlist.category;
                        this.expander.image = cur_playlist.image;
                        playlist = this.expander.expand(filesArray, titlesArray, descsArray, trackTypesArray).build();
                    }
                }
            }
            
            // A cancelled expander takes precedence over any playlist it still built.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // AudioService gets the playlist that was expanded, before currentPlaylist is
                // replaced by the result.
                AudioService.onPlaylistExpanded(cur_playlist);
                if (playlist != null) {
                    final Intent bintent = new Intent();
                    bintent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(bintent);
                }
                
                // Saving follows the EXPANDED broadcast, so the final status becomes SAVED or
                // ERROR_SAVING rather than EXPANDED.
                if (doSaveAfterExpand) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        else if ((getActionPrefix() + INTENT_ACTION_SAVE).equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again and ends in ERROR_SAVING when currentPlaylist or the
            // filename is missing.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        else if ((getActionPrefix() + INTENT_ACTION_CANCEL).equals(action)) {
            // Cancelling is handled in onStartCommand
            return;
        }
        return;
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
   * CANCEL can reach work already in progress.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
        if ((getActionPrefix() + INTENT_ACTION_CANCEL).equals(action)) {
            // The worker reads these flags: cancelled in onHandleIntent, the loader state during
            // the read, and the expander's own cancelled state.
            this.cancelled = true;
            if (this.playlistFile != null) {
            	this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent still goes to the superclass and is queued, and its branch in
            // onHandleIntent does nothing.
            this.stopSelf();
        }
      }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
