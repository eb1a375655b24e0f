/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a private
 * SharedPreferences file, so other components can query progress through the static readStatus
 * helpers without binding to the service. A static current playlist links the actions: a
 * successful load or expand replaces it, expand reads it as its input, and save writes it out. A
 * CANCEL intent is handled on the main thread in onStartCommand, and the worker checks the
 * resulting flags once its blocking work returns.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio294982_PlaylistManager extends IntentService {
	
	/**
	 * Extra keys read in onHandleIntent; createLoadIntent is the only builder here and puts just
	 * FILENAME and MAX_AGE_MILLISECS.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT; the STATUS
	 * extra carries the PlaylistStatus name current when the broadcast was built.
	 */
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.ERROR";
	static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
	/**
	 * setStatus writes the status name under this key in this preferences file, which is what
	 * readStatus and the isX helpers read back.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.solnorel.kicau25.id.Audio294982.PlaylistManager";
	static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; it is replaced after a successful load or
	 * expand and read as input by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and touched from
	 * the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value, used for the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an intent that starts this service to load the playlist stored in
	 * the given file. If the service is already performing a task this action
	 * will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio294982_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis >
		// 0; the 24-hour default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled; a cancelled load sets no
	 * status here, leaving onHandleIntent to report it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}
		Playlist result = null;
		try {
			// The clock is read before load() so that the time spent opening does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			if (!storage.isCancelled() && !storage.hasFailed() ) {
				long age = now - storage.timestamp;
				// With the 24-hour default of 86,400,000 ms and a timestamp 90,000,000 ms before
				// now, age exceeds the limit and the file is STALE; a negative age, from a
				// timestamp in the future, is stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					result = storage.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent updates currentPlaylist and sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
			else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException t) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException t) {
			t.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * text that names no constant, but setStatus only stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences savedStatePreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (savedStatePreferences != null) {
			if (savedStatePreferences.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
				result = PlaylistStatus.valueOf(savedStatePreferences.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
		return result;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * component holding a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
		return result;
	}

	/**
	 * Shared prefix of the action and broadcast strings above; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.solnorel.kicau25.id.Audio294982.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio294982_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an ERROR broadcast;
	 * success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
	
			// Replacing storage with a saving loader lets onDestroy see that a save is under way.
			storage = new Playlist.PlaylistLoader(playlist);
				
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences savedStatePreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (savedStatePreferences != null) {
			SharedPreferences.Editor editor = savedStatePreferences.edit();
			//noinspection ConstantConditions
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	public Audio294982_PlaylistManager() {
		super("Audio294982_PlaylistManager");
	}

	/**
	 * The STATUS extra comes from the status field, so each caller sets the failure status first,
	 * as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so sending anything depends on onCreate having run
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { //a running save is not cancelled
			// Only a loader still loading or saving is marked; a finished loader keeps its final
			// state.
			if (storage != null && (storage.isLoading() || storage.isSaving())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// The expander is cancelled whether it is still waiting or already running.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a task already running on the worker instead of waiting behind it; the intent is still
		// passed to super and later hits the empty CANCEL branch.
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time, so the loader, expander and status
		// fields are only written by one task at a time.
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// The fallback of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only if the extra
				// was not supplied.
				long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a cancelled load is reported as
					// CANCELLED_LOADING through an ERROR broadcast even if a playlist came back.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result == null) {
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadFailedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadFailedIntent);
					}
					else if (result != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = result;
						loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist expanded;
				final boolean save;
				// A local snapshot of the static, so a later setCurrentPlaylist call cannot change
				// this expansion's input.
				final Playlist unexpandedPlaylist = currentPlaylist;
				
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					// A missing extra yields 0, and getStringArray throws
					// Resources.NotFoundException for that id, which is not caught here.
					final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// Saving requires SAVE_AFTER_EXPANDING to be true and the filename to be
					// non-empty; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					save = !("".equals(filename)) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if (unexpandedPlaylist == null) {
						expanded = null;
					}
					else {
						Resources res = getResources();
						if (res == null) {
							expanded = null;
						}
						else {
							// Held in a field so that onStartCommand and onDestroy can cancel it
							// while expand() runs.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata comes from the unexpanded playlist, while the track
								// arrays come from the resource ids passed in the intent.
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.category = unexpandedPlaylist.category;
								expander.image = unexpandedPlaylist.image;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								expanded = null;
							}
						}
					}
					// As with loading, cancellation is tested before the result, so a cancelled
					// expansion never becomes current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends in SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or expanded it is
				// null, and savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

}
