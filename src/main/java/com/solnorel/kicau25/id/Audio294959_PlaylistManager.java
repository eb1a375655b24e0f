/*
 * Runs playlist loading, saving and expansion as queued background jobs, each started by an intent
 * whose action picks the branch in onHandleIntent. Each job records its progress through
 * setStatus, which writes both an instance field and a shared-preferences entry. The static
 * getStatus, isLoading and isSaving queries can therefore answer from any context without a
 * service instance. Results go out as local broadcasts carrying the status name, filename or
 * playlist id, while the playlist itself is handed over through the static loadedPlaylist field,
 * set before the loaded or expanded broadcast is sent. Cancel requests are caught in
 * onStartCommand and reach the running job through the volatile cancelled flag and the loader's
 * and expander's cancel state.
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

@SuppressWarnings("unused")
public class Audio294959_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREFIX = "com.solnorel.kicau25.id.Audio294959.PlaylistManager.";
	
	/**
	 * Each action is PACKAGE_PREFIX plus a suffix and is matched in onHandleIntent; CANCEL is also
	 * intercepted earlier in onStartCommand.
	 */
	public static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD", ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE",
		ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL", ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";
	
	/**
	 * Extra keys use a prefix of their own rather than PACKAGE_PREFIX, so senders must use these
	 * constants instead of building keys from getPackagePrefix().
	 */
	public static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED",						// local broadcast
		ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED", ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED",
		ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED", ACTION_PLAYLIST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	
	/**
	 * The status is persisted under the STATUS key in this private preferences file, which is
	 * where the static query methods read it.
	 */
	private static final String PLAYLISTS_PREFS_NAME = "com.solnorel.kicau25.id.Audio294959.PlaylistManager",
		PREFS_TAG_STATUS = "STATUS";
	/**
	 * In-memory copy of the persisted status, written by jobs on the worker thread and read by the
	 * broadcast helpers and by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each job on the worker thread and read from onStartCommand and onDestroy on the
	 * main thread, so the references are volatile for cross-thread visibility.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; the load branch checks it after loading and the expand branch before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance and stays readable through
	 * getLoadedPlaylist; replaced on a successful load or expansion and read by the save and
	 * expand branches.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio294959_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio294959_PlaylistManager");
	}
	
	
	// Factory methods
    static Intent createLoadIntent(Context context, String filename) {
    	// Explicit intent aimed at this service; passing 0 differs from leaving the extra out,
    	// which onHandleIntent would read as one day.
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio294959_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);		// -> no max age
    	return intent;
    }
    
    
    // Public methods
    public static String getPackagePrefix() {
    	return PACKAGE_PREFIX;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	// EXPANDING counts here as well as in isSaving, so callers treat an expansion both as
    	// loading and as possibly saving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTS_PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_TAG_STATUS)) {
			// Reached only once a status has been written, otherwise UNKNOWN is returned; the
			// stored string is a constant name from setStatus turned back with valueOf.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    
    // ==================================== LIFE CYCLE ====================================
    @Override public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy() {
    	// onDestroy runs on the main thread while a job may still be running; marking the loader
    	// CANCELLED lets the load branch see loader.isCancelled() and report CANCELLED_LOADING.
    	if(status != PlaylistStatus.SAVING && loader != null) {		//  save shouldn't be affected by cancel
    		if(loader.isLoading() || loader.isSaving()) {				// stop if running and not already stopped
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so a cancel acts
    		// at once instead of waiting behind the running job; the intent still goes to super,
    		// and its onHandleIntent branch does nothing.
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
    
    
    // ==================================== TASKS ====================================
    @Override protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if(ACTION_LOAD_PLAYLIST.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The one-day default applies only when the extra is absent; createLoadIntent
        		// always supplies 0.
        		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);		// one day
        		if(filename != null && !"".equals(filename)) {
        			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        			// Cancellation is checked before the result, so a playlist finished just
        			// before a cancel is dropped and an error broadcast is sent instead.
        			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else {
        				if(playlist != null) {						// null if the playlist could not be loaded
        					broadcastPlaylistLoaded(filename, playlist);
        				} else {
        					Intent broadcast = new Intent();
                    		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The status tells receivers why nothing was loaded, for example
                    		// NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                    		broadcast.putExtra(EXTRA_STATUS, status.name());
                    		broadcast.putExtra(EXTRA_FILENAME, filename);
        					broadcastManager.sendBroadcast(broadcast);
        				}
        			}
        			
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
    		} else if(ACTION_CANCEL.equals(action)) {
    			// done in onStartCommand()
    		} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves the static loadedPlaylist; a null playlist or an empty or null filename
    			// ends in ERROR_SAVING inside savePlaylist.
    			savePlaylist(loadedPlaylist, filename);
    			
    		} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist currentPlaylist = loadedPlaylist;
    			String playlistId = null;
    			if(currentPlaylist != null) {
    				playlistId = currentPlaylist.id;
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
    			}
    			Playlist playlist = null;
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
    				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
    				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A null filename still reads the flag, since "".equals(null) is false;
    			// savePlaylist then rejects it and reports ERROR_SAVING.
    			boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
    			if(cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, currentPlaylist.id);
        			return;
    			} else {
    				Resources resources = getResources();
    				if(resources != null) {
    					// The expander takes the current playlist's id, title and metadata, then
    					// expands them with the four string arrays named by the resource-id
    					// extras; build() yields the new playlist.
    					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
    			        if(expander != null) {
    				        String[] files = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId),
    				        	descriptions = resources.getStringArray(descriptionsResId), trackTypes = resources.getStringArray(trackTypesResId);
    				        expander.description = currentPlaylist.description;
    				        expander.author = currentPlaylist.author;
    				        expander.category = currentPlaylist.category;
    				        expander.image = currentPlaylist.image;
    				        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        			    }
    		        }
    			}
    			// A cancel from onStartCommand or onDestroy that arrives during expand() is caught
    			// here, before any result is published.
    			if(expander != null && expander.isCancelled()) {								// cancelled while expanding
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
    			}
    			if(playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(currentPlaylist);
    				// This replaces loadedPlaylist with the expanded playlist, which is also the
    				// one written by the optional save that follows.
    				broadcastPlaylistExpanded(playlist);
    				if(saveAfterExpanding) {
    					savePlaylist(playlist, filename);
    				}
    			} else {					// playlist == null
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
    		}
    	}    	
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if(loader != null) {		// just in case...
    		try {				// load playlist
    			// The time is taken before load(), so the age compares the start of this call with
    			// the loader's timestamp.
    			long currentTimeMillisecs = System.currentTimeMillis();
    			loader.load(this, filename);
    			// The result is discarded; a failure sets ERROR_LOADING, a cancel leaves LOADING.
    			if(loader.isCancelled() || loader.hasFailed()) {				// check if cancelled or stopped
    				if(loader.hasFailed())
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				playlist = null;
    			} else {
    				// Example: a timestamp two days old with a max age of 86400000 gives 172800000
    				// > 86400000, so the result is STALE; a timestamp later than now gives a
    				// negative age and is also STALE; a max age of 0 skips the check.
    				long loadingTimeMillisecs = currentTimeMillisecs - loader.timestamp;
    				if(maxAgeMillisecs > 0 && (loadingTimeMillisecs < 0 || loadingTimeMillisecs > maxAgeMillisecs)) {
    					setStatus(PlaylistStatus.STALE);
    					playlist = null;
    				} else {
    					// Only a fresh result becomes a Playlist and is passed to AudioService;
    					// the caller then publishes it through broadcastPlaylistLoaded.
    					playlist = loader.createPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
				    }
    			}
    		} catch(FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    			playlist = null;
    		} catch(IOException ioe){
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			ioe.printStackTrace();
    			playlist = null;
    		}
    	}
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		// Set again here because the expand branch calls this directly while the status is
    		// EXPANDED.
    		setStatus(PlaylistStatus.SAVING);
    		// Stored in the field so onStartCommand can reach it; onDestroy leaves it alone while
    		// the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
        	if(loader == null) {
        		return;
        	}
    		try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename, playlist);
                // Success returns early; every other path, including invalid arguments, falls
                // through to ERROR_SAVING.
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	// The field is set first so that broadcasts built right after read the new status;
    	// commit() writes synchronously, so a later getStatus sees the same value.
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PLAYLISTS_PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if(editPrefs != null) {				
				editPrefs.putString(PREFS_TAG_STATUS, status.name());
				editPrefs.commit();
			}
		}
    }
    
    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);		// filename may be null 
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	if(playlist != null) {
    		Intent broadcast = new Intent();
    		broadcast.setAction(ACTION_PLAYLIST_LOADED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		loadedPlaylist = playlist;		// set before the broadcast is sent so that receivers can read it
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(broadcast);
    	}
    }
    
    private void broadcastPlaylistSaved(String filename, Playlist playlist) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(ACTION_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	// Only the filename is sent; receivers read the playlist itself through getLoadedPlaylist.
    	broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if(playlist != null) {
    		Intent broadcast = new Intent();
    		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		loadedPlaylist = playlist;		// set before the broadcast is sent so that receivers can read it
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(broadcast);
    	}
    }
    
}
