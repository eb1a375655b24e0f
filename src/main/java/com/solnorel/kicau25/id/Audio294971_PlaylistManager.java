/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences under
 * the key STATUS, so static helpers such as getStatus and isLoadingOrExpanding can read progress
 * from any ContextWrapper without a service instance. The loaded or expanded playlist is kept in a
 * static field, shared through getCurrentPlaylist and setCurrentPlaylist. Expand and save read
 * that field, so a load or set must come first. A cancel intent, seen in onStartCommand on the
 * main thread, flags the active loader and expander, and the worker checks those flags afterwards.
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
 * An IntentService subclass for performing playlist
 * operations using a separate worker thread.
 */
public class Audio294971_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate and used by every broadcast, so all handlers rely on onCreate having
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance. It is replaced after each successful load
	 * or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile. Error
	 * and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save. onStartCommand and onDestroy mark it cancelled from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and not cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	private static final String EXTRA_PREFIX = "com.solnorel.kicau25.id.PlaylistManager.";

	/**
	 * Actions and broadcasts use the getPrefix() namespace and extras use EXTRA_PREFIX, so senders
	 * and receivers must use these constants rather than literal strings.
	 */
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    static final String BROADCAST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static String getPrefix() {
		return "com.solnorel.kicau25.id.Audio294971.PlaylistManager.";
	}

	public Audio294971_PlaylistManager() {
		super(Audio294971_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test requires
	 * maxAge > 0. Without this extra, onHandleIntent would apply its 24-hour default.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio294971_PlaylistManager.class);
		i.putExtra(Audio294971_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio294971_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel or
	 * failure sets ERROR_LOADING; after a cancel the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long delta = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before now gives
					// delta > maxAge, so the status becomes STALE and null is returned. A negative
					// delta, from a timestamp later than now, also counts as stale.
					if ((maxAge > 0) && ((delta < 0) || (delta > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist before onHandleIntent sends
						// BROADCAST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the key must match those written in setStatus. valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		SharedPreferences pref = cw.getSharedPreferences("com.solnorel.kicau25.id.Audio294971.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Otherwise the status moves SAVING to SAVED with BROADCAST_SAVED, or to ERROR_SAVING if the
	 * write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets a cancel intent reach this save. onDestroy skips it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the static status readers see the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = Audio294971_PlaylistManager.this.getSharedPreferences("com.solnorel.kicau25.id.Audio294971.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever status was last set, so each caller calls setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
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

	static boolean isExpanding(ContextWrapper cw) {
		boolean expanding = false;

		if (getStatus(cw) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call by any instance,
	 * not a live check of work in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean loadingOrExpanding = false;

		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}

		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean savingOrExpanding = false;

		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}

		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is marked cancelled on teardown, but a save in progress is left to finish
		// writing.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio294971_PlaylistManager.EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, which fits in an int before
				// widening to long.
				long maxAge = intent.getLongExtra(Audio294971_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so even a successfully loaded
					// playlist is dropped, and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name gives receivers the reason, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the static current playlist. Resource ids missing from the
				// intent default to 0.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// The four string arrays named by the intent's resource ids,
								// together with the current playlist's metadata, make up the
								// expanded playlist.
								String[] fileNames = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.image = playlist.image;
								newPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled during expand() wins over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion, while
						// currentPlaylist becomes newPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded at once so isSavingOrExpanding reports it during the save.
				// savePlaylist may replace it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so the cancel takes effect at
		// once instead of waiting in the queue. The intent is still passed to super, which queues
		// it, and it later reaches the empty CANCEL branch. stopSelf() then ends the service,
		// which leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
