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
 * Runs each intent one at a time on a worker thread. Status is also written to shared preferences
 * so the static is* queries can read it from any context. ACTION_CANCEL is acted on in
 * onStartCommand instead, so it can reach work already running.
 */
public class Audio294976_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREFIX = "com.solnorel.kicau25.id.Audio294976."; 
	
	private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.solnorel.kicau25.id.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	//	Extras *in*
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	//	Extras *out*
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Static, so it is shared by every instance of this service and outlives onDestroy for as long
	 * as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Never reset, so once set every later intent handled by this instance is treated as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Empty constructor.
	 */
	public Audio294976_PlaylistManager() {
		super("Audio294976_PlaylistManager");
	}
	
	/**
	 * Create a new Intent for initiating playlist loading.
	 * @param context
	 * @param filename Filename to load playlist from.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio294976_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means the playlist loads whatever its age. Without this extra, onHandleIntent falls
		// back to 86400000 ms (24 h).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempts to load a playlist serialized to internal private storage.
	 * @param filename Filename of the serialized playlist
	 * @param maxAgeMillis Maximum age of the playlist data in milliseconds.  If this value
	 * is less than or equal to zero, the playlist is always loaded regardless of age. Otherwise, the
	 * following must be true:
	 * <ul>
	 * <li>The playlist <code>lastModified</code> time must be less than or equal to the app's current time.</li>
	 * <li>The difference between these values must be less than or equal to <code>maxAgeMillis</code>.</li>
	 * </ul>
	 * @return The playlist, if loaded successfully, otherwise <code>null</code>.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Time is taken before open. A lastModified later than this gives a negative diff,
				// which counts as stale unless maxAgeMillis <= 0. Example: maxAgeMillis 86400000
				// and lastModified 3600000 ms earlier gives diff 3600000, so the playlist is
				// fresh.
				final long time = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader is cancelled after open, null is returned and the status stays as
				// the caller set it; a failed loader gives ERROR_LOADING.
				if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
					final long diff = time - playlistStore.timestamp;
					if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
						//	Data is still fresh
						result = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfex) {
				//	Does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				//	Failed to load
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the playlist status if it exists in internal shared preferences.
	 * @param contextWrapper
	 * @return The status saved in internal shared preferences, or PlaylistStatus#UNKNOWN
	 * if it hasn't been previously saved.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			//	Default can be anything here, because we've already checked that the status is stored in shared
			//	preferences.  An illegal argument exception will be thrown, if shared preferences does store the
			//	status, but it is the name of a value that no longer exists in the enum.  
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the application's current playlist reference.
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Attempts to save a playlist to internal private storage.
	 * @param filename Filename to save playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// playlistStore is replaced here, so onDestroy and a cancel act on this writer from now
		// on.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastResult 	= new Intent();
			broadcastResult.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastResult.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastResult);
			// Success returns here. The error lines below run only after an IOException.
			return;
		}
		catch (final IOException e) {
			//	Failed to save
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of the playlist and stores it in internal shared preferences.
	 * @param status The status to set.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so readStatus sees the new value as soon as this returns.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an error result broadcast with the current status, and the filename and
	 * playlist ID if they are not <code>null</code>.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastResult 	= new Intent();
		broadcastResult.setAction(BROADCAST_ERROR);
		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastResult.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastResult.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastResult);
	}
	
	/**
	 * Gets the application's current playlist reference.
	 * @return The application's current playlist reference.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Queries whether the playlist is currently expanding, given a context wrapper.
	 * @param contextWrapper
	 * @return <code>true</code> if the playlist is currently expanding, otherwise <code>false</code>.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Queries whether the playlist is currently loading or expanding, given a context wrapper.
	 * @param contextWrapper
	 * @return <code>true</code> if the playlist is currently loading or expanding, otherwise <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Queries whether the playlist is currently saving or expanding, given a context wrapper.
	 * @param contextWrapper
	 * @return <code>true</code> if the playlist is currently saving or expanding, otherwise <code>false</code>.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader state is left unchanged, so a write in progress is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	        	//  Start loading
	        	setStatus(PlaylistStatus.LOADING);
    			final String filename 	= intent.getStringExtra(EXTRA_FILENAME);
    			// A missing extra means a 24 h limit. An empty or null filename fails before any
    			// file is touched.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    			// A playlist that was read is still discarded if cancellation happened or the
    			// loader reports finished. currentPlaylist is then left as it was.
    			if (cancelled || (playlistStore != null && playlistStore.isCancelled())
    			|| (playlistExpander != null && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			if (playlist != null) {
    				if (playlist != null) {
	    				Intent broadcastResult 	= new Intent();
	    				broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Assigned before the broadcast, so receivers calling getCurrentPlaylist
	    				// get the new playlist.
	    				currentPlaylist = playlist;
	    				broadcastResult.putExtra(EXTRA_FILENAME, filename);
	    				broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcaster.sendBroadcast(broadcastResult);
    				}
    			}
    			else {
    				Intent broadcastResult 	= new Intent();
    				broadcastResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
    				// Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
    				// finished or failed without throwing.
    				broadcastResult.putExtra(EXTRA_STATUS, status.name());
    				broadcastResult.putExtra(EXTRA_FILENAME, filename);
    				broadcaster.sendBroadcast(broadcastResult);
    			}
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	//	A playlist must be loaded to be expanded
		    	final Playlist currentPlaylist = Audio294976_PlaylistManager.currentPlaylist;
		    	if (currentPlaylist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
		    	}
		    	final String playlistId = currentPlaylist.id;
		    	//	String array parameters are passed as resource IDs
		    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A null filename still passes this test. savePlaylist then rejects it with
		    	// ERROR_SAVING.
		    	final boolean saveAfterExpanding = !"".equals(filename)
		    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	Playlist expandedPlaylist;
		    	//	Cancelled before expansion started: the current playlist is not modified.
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, currentPlaylist.id);
		    		return;
		    	}
				else if (currentPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (playlistExpander != null) {
							final String[] currentFiles = res.getStringArray(filesResId);
							final String[] currentTitles = res.getStringArray(titlesResId);
							final String[] currentDescriptions = res.getStringArray(descriptionsResId);
							final String[] currentTrackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.image = currentPlaylist.image;
							expandedPlaylist = playlistExpander.expand(currentFiles, currentTitles, currentDescriptions,
									currentTrackTypes).build();
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
				}
				else {
					expandedPlaylist = null;
				}
				// A cancel during expansion discards even a fully built playlist and leaves
				// currentPlaylist unchanged.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (expandedPlaylist != null) {
		    			Intent broadcastResult 	= new Intent();
	    				broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Replaced before the broadcast so receivers read the expanded playlist.
	    				Audio294976_PlaylistManager.currentPlaylist = expandedPlaylist;
	    				broadcastResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    				broadcaster.sendBroadcast(broadcastResult);
					}
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
					// EXPANDED does not remain stored.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					//	Failed to expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
		    }
			else if (ACTION_SAVE.equals(action)) {
				//  Start saving
				setStatus(PlaylistStatus.SAVING);
				//	Save the current playlist instance
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				//	Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	/*	Handles the cancel action immediately, before the Intent is queued
	 *	for onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int arg1, final int arg2) {
		// Runs on the main thread as the intent arrives, while the worker may still be busy with
		// an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			//	Set cancel state immediately
			cancelled = true;
			if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			// Stops the service, which runs onDestroy.
			stopSelf();
		}
		// super queues the intent for onHandleIntent, including the cancel intent.
		return super.onStartCommand(intent, arg1, arg2);
	}
}
