/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and takes cancel requests on the main thread in onStartCommand. Each step writes a
 * PlaylistStatus both to a volatile field and to shared preferences, so other components can poll
 * it through readStatus and the is* helpers even when this service is not running. Outcomes go out
 * as local broadcasts that carry the filename, the playlist id or the status name. Load and expand
 * store their result in a static current playlist, and expand and save read from it, so a load or
 * setCurrentPlaylist must come before them.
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
 * IntentService queues incoming intents and hands them to onHandleIntent one after another, so a
 * load, expand or save never overlaps another one in the same service.
 */
public class Audio294966_PlaylistManager extends IntentService {
	// action constants for processing intent extras
	protected static final String ACTION_LOAD = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.action.SAVE";
	protected static final String ACTION_EXPAND = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.action.EXPAND";
	protected static final String ACTION_CANCEL = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.action.CANCEL";

	// action constants for broadcastIntent action
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.ERROR";
	
	// extra names for passing data to/from the intent
	protected static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * If a load intent lacks this extra, the one-day MAX_AGE_MILLISECS default applies; a value of
	 * zero or less turns the age check off.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
	
	// intent extras default settings
	private static final long MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;		// max age for loaded playlist
	
	// volatiles that can be check/toggled/updated from different threads
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// processing status
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent;
	 * volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;									// cancellation flag
	/**
	 * Replaced at the start of every load and save, so a cancel from onStartCommand or onDestroy
	 * reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;								// playlist loader
	private volatile Playlist.PlaylistExpander expander;							// playlist expander

	/**
	 * Assigned in onCreate and used by every broadcast, so nothing may broadcast before onCreate
	 * has run.
	 */
	private LocalBroadcastManager broadcastManager;						// use v4 compatibility manager
		
	// currently loaded/expanded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Audio294966_PlaylistManager() {
		super ("Audio294966_PlaylistManager");
	}

	/**
	 * Constructs an intent to load a playlist.
	 * @param context - the service's parent context
	 * @param filename - the name of the file to load
	 * @return the intent
	 */
	static Intent createLoadIntent (Context context, String filename) {
		// The explicit component makes the intent start this service directly.
		Intent intent = new Intent (ACTION_LOAD, null, context, Audio294966_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist and overrides the one-day default that
		// onHandleIntent would otherwise use.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist
	 * @param filename - the name of the file to load
	 * @param maxAgeMillisecs - max age of the file; zero or less means no limit
	 * @return the loaded playlist, or null if it is stale or couldn't be loaded
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is kept in the field before load starts, so a cancel arriving mid-load can
		// mark it CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				// The time is read before loading, so the age is measured from when the request
				// began and not from when the file finished reading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// Example: with maxAge 86,400,000 ms and a file stamped 90,000,000 ms ago,
					// fileAge exceeds the limit, the status becomes STALE and null is returned. A
					// future timestamp gives a negative age and is also STALE. A maxAge of zero or
					// less skips both tests.
					if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sets currentPlaylist
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning here skips the updateStatus call below, so that call only reports
				// NOT_FOUND or ERROR_LOADING. A cancelled loader leaves the status
				// unchanged.
				return playlist;
			
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of IOException.
				status = PlaylistStatus.NOT_FOUND; 
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only after one of the two catches above, so the status here is NOT_FOUND or
			// ERROR_LOADING.
			updateStatus(status);
		}
		
		return playlist;			
	}

	
	/**
	 * Reads the same preferences file and key that updateStatus writes, and returns UNKNOWN when
	 * no status has been stored. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.solnorel.kicau25.id.Audio294966.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * get the preference prefix string
	 * @return the preference prefix
	 */
	public static String getActionPrefix() { return "com.solnorel.kicau25.id.Audio294966.PlaylistManager."; }

	/**
	 * Set the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the specified file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// A null or empty filename or a missing playlist is reported as ERROR_SAVING without
		// touching the file system.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus (PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader and stored in the field, so a save can be
			// reached by the same cancel paths as a load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is written only after save returns without throwing, and it is written
				// before the PLAYLIST_SAVED broadcast goes out.
				updateStatus (PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus (PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the status and saves it to preferences.
	 * @param status
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// a receiver that calls readStatus after the broadcast sees the new value.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.solnorel.kicau25.id.Audio294966.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString ("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message with the current status.
	 * @param filename - Optional file name that caused the error.
	 * @param playlistId - Optional playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The error carries the current status field, so callers must call updateStatus first;
		// each call in this class does.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, so a caller sees the playlist as busy until expansion
	 * ends.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// While the status is SAVING, the loader is not marked CANCELLED, so a write in progress
		// is not interrupted by destruction.
		if (status != PlaylistStatus.SAVING && this.loader != null && (loader.isLoading() || loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// ACTION_LOAD
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so pollers see activity as
				// soon as the request is taken.
				updateStatus (PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					updateStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
				
				// Cancellation is checked after loadPlaylist returns. A cancelled request ends
				// with CANCELLED_LOADING and an error broadcast, and never with LOADED or
				// NOT_LOADED.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
					) {
					updateStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// if a new playlist was loaded, broadcast it
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        // The static playlist is replaced before the broadcast, so a receiver
	    		        // calling getCurrentPlaylist gets the new one.
	    		        Audio294966_PlaylistManager.currentPlaylist = playlist;
	    		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    			}
				} else {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		        // The status tells receivers why nothing was loaded, for example STALE,
    		        // NOT_FOUND or ERROR_LOADING.
    		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
			// ACTION_EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus (PlaylistStatus.EXPANDING);
				
				// Expansion works on the shared static playlist, so a prior load or
				// setCurrentPlaylist is required. Otherwise the request ends with ERROR_EXPANDING.
				final Playlist playlist = Audio294966_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					updateStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist updatedPlaylist = null;
				String playlistId = playlist.id;
				// A missing extra gives resource id 0, which getStringArray cannot resolve.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag to be true and a filename that is not the empty string. A
				// null filename passes this test, because "".equals(null) is false, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean shouldSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				
				if (cancelled) {
					updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources(); 
					if (resources != null) {
						// The expander is kept in the field, so onStartCommand or onDestroy can
						// cancel it while expand runs.
						expander = new Playlist.PlaylistExpander (playlist.id, playlist.title);
						if (expander != null) {
							final String[] files 		   = resources.getStringArray(filesResourceId);
							final String[] tracks 		   = resources.getStringArray(titlesResourceId);
							final String[] descriptions    = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes 	   = resources.getStringArray(trackTypesResourceId);
							// These fields are copied from the current playlist, so the built
							// playlist keeps its description, author, category and image.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.image = playlist.image;
							updatedPlaylist = expander.expand(files, tracks, descriptions, trackTypes).build();
						}
					}
				}
				
				// This catches a cancel that arrived during expand, before the result is published
				// or saved.
				if (expander != null && expander.isCancelled()) {
					updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (updatedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					
					// let AudioService know that the playlist was expanded
					AudioService.onPlaylistExpanded(playlist);

					// now broadcast a playlist expanded message
					if (updatedPlaylist != null) {
						Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        // The static playlist is replaced before the broadcast, so receivers can
	    		        // read the expanded version by id.
	    		        Audio294966_PlaylistManager.currentPlaylist = updatedPlaylist;
	    		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    			}

		    		// save playlist if required
		    		if (shouldSave) {
		    			// The save happens after the EXPANDED broadcast, so the persisted status
		    			// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    			savePlaylist (updatedPlaylist, saveFilename);
		    		}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			// ACTION_SAVE
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here, and savePlaylist either sets it again or replaces it with
				// ERROR_SAVING when the playlist or filename is missing.
				updateStatus (PlaylistStatus.SAVING);
				final Playlist playlist = Audio294966_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist (playlist, filename);
			}
			
			// ACTION_CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancellation is handled in onStartCommand()
			}
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// can reach work the worker thread is already doing for an earlier intent.
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by writing its state directly; loadPlaylist and
					// onHandleIntent detect this through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued, and onHandleIntent does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
