/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Progress is persisted as a
 * PlaylistStatus name in private shared preferences, so other components can ask the static
 * getStatus, isLoading, isSaving and isExpanding without binding to the service. The loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE act on, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL is seen in onStartCommand on the main thread and
 * flags the loader and expander, which the worker checks after each step.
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

public class Audio294998_PlaylistManager extends IntentService {

	/**
	 * Replaced by each load and save on the worker; volatile because onStartCommand and onDestroy
	 * read and cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status written by setStatus; broadcast extras read its name,
	 * while static callers see only the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives a service instance, which stops once its queue is empty, and stays
	 * reachable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied to the super constructor is used to give a name to the IntentService's
	 * background thread.
	 */
	public Audio294998_PlaylistManager() {
		super("Audio294998_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is; passing the
	 * intent to startService queues it for onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.LOAD", null, context, Audio294998_PlaylistManager.class);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Zero means load regardless of age.
		return intent;
	}

	/**
	 * Returns the created playlist only when the file loads and is young enough, otherwise null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING; a cancelled load that has not
	 * failed sets no status here, leaving onHandleIntent to set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist rtrn = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long playlistAge = now - playlistStore.timestamp;
					// With one day (86400000 ms), a file stamped 2 hours ago has age 7200000 and
					// is fresh, one stamped 25 hours ago is stale, and a stamp in the future gives
					// a negative age and is stale unless the max age is 0 or less.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						rtrn = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(rtrn);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rtrn;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rtrn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.solnorel.kicau25.id.Audio294998.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			rtrn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return rtrn;
	}

	public static String getActionPrefix() {
		return "com.solnorel.kicau25.id.Audio294998.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Moves the status from SAVING to SAVED and broadcasts PLAYLIST_SAVED, or ends in ERROR_SAVING
	 * with an error broadcast when the playlist is null, the file name is null or empty, or the
	 * save throws an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call right after sees the new value; the field
	 * is set first because broadcastError reads it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.solnorel.kicau25.id.Audio294998.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries whatever status is current, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			errorIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left to finish; the expander is cancelled
		// either way.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAgeMillisecs = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L); // One day.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Checked after loading because a CANCEL can arrive mid-load; it wins even
					// when a playlist loaded, which is then neither stored nor broadcast.
					if (cancelled || playlistStore != null && playlistStore.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
						loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(loadedIntent);
					} else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on whatever playlist is current, so it needs a prior LOAD or
				// setCurrentPlaylist.
				Playlist currPlaylist = Audio294998_PlaylistManager.currentPlaylist;
				if (currPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean validPlaylist = currPlaylist != null;
				String playlistID = validPlaylist ? currPlaylist.id : null;
				// Missing extras default to 0, and getStringArray throws
				// Resources.NotFoundException for ID 0.
				int filesResID = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, so a requested save then ends in ERROR_SAVING
				// inside savePlaylist.
				boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// After cancellation no expander is built in this run.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylist.id);
					return;
				}
				Resources resources = null;
				if (validPlaylist && (resources = getResources()) != null) {
					// Kept in the field so onStartCommand and onDestroy can cancel it while it
					// expands.
					playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						playlistExpander.description = currPlaylist.description;
						playlistExpander.image = currPlaylist.image;
						playlistExpander.author = currPlaylist.author;
						playlistExpander.category = currPlaylist.category;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Checked first, so a cancelled expansion is reported as cancelled even if build
				// returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if ("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing file name ends in ERROR_SAVING.
				savePlaylist(Audio294998_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME"));
			} else if ("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes queued intents one at a
			// time and would reach a CANCEL only after the current work finished.
			if ("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
