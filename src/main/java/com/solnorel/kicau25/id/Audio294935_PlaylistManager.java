/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. The LOAD, EXPAND and SAVE actions all go through the static
 * currentPlaylist: a successful load or expand replaces it, and saving writes it out. Progress is
 * kept both in the volatile status field and in private SharedPreferences through setStatus, so
 * the static query methods can read it from outside the service. CANCEL takes effect in
 * onStartCommand on the main thread, before the worker gets to it, by flagging the running loader
 * or expander. onCreate must set broadcastManager before any broadcast is sent.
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

public class Audio294935_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander, cancelled flag and status are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND in this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio294935_PlaylistManager() {
		super("Audio294935_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.LOAD", null, context, Audio294935_PlaylistManager.class);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null and leaves a status behind whenever no playlist results. NOT_FOUND,
	 * ERROR_LOADING and STALE are set here, while a cancelled load sets no status and is picked up
	 * by the caller.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			PlaylistStatus errorStatus;
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// A positive maximum age rejects playlists that are too old or from the future
					long age = now - this.loader.timestamp;
					// Example: with a maximum of 86400000 ms, a timestamp 25 hours old gives an
					// age of 90000000 and is STALE, and a timestamp in the future gives a negative
					// age and is also STALE.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException fileNotFoundException) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioException) {
				ioException.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the stored status rather than a field, so it works without the service instance.
	 * Enum.valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.solnorel.kicau25.id.Audio294935.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return "com.solnorel.kicau25.id.Audio294935.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast.
	 * Otherwise SAVED and a PLAYLIST_SAVED broadcast follow a successful write, and an IOException
	 * also ends with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
			this.broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes the preference synchronously, so the stored status is in place before the next
	 * step broadcasts it.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.solnorel.kicau25.id.Audio294935.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The receiver finds the reason in the STATUS extra, so setStatus must be called before this
	 * method.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status checks return false when nothing has been stored yet, because getStatus then
	 * yields UNKNOWN.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it has to exist before the first intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active load is cancelled on destroy unless a save is in progress. A pending or
		// running expansion is cancelled in every case.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		long maxAgeMillis;
		if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before validation, so even a bad request leaves a visible status.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
			// Without the extra the maximum age defaults to one day. loadIntent always puts 0,
			// which turns the check off.
			maxAgeMillis = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation can come from the CANCEL flag, the loader's own state, or an expander
			// left over from an earlier request, and any of them overrides the load result.
			if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					// currentPlaylist is replaced before the broadcast is sent, so receivers
					// reading getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
					loadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}
			// The STATUS extra tells receivers whether the file was stale, missing or unreadable.
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoadedIntent.addCategory("android.intent.category.DEFAULT");
			notLoadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", this.status.name());
			notLoadedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", fileName);
			this.broadcastManager.sendBroadcast(notLoadedIntent);
			return;
		}
		if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.EXPAND".equals(action)) {
			Playlist expandedPlaylist;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever playlist was loaded or set last. With none, it fails
			// with ERROR_EXPANDING and an error broadcast that carries no id.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				String playlistId = sourcePlaylist.id;
				boolean saveAfterExpanding = false;
				int filesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFileName = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
				// Saving happens only when the flag is true and the name is not empty. A missing
				// name with the flag on still tries to save and ends in ERROR_SAVING.
				if (("".equals(saveFileName)) || (!intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
					saveAfterExpanding = false;
				else
					saveAfterExpanding = true;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the source id and title and copies the
						// remaining metadata. The four resource ids name string arrays that are
						// passed to expand in order.
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = this.expander;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.image = sourcePlaylist.image;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// The cancellation check comes before the null check, so a cancelled expansion
				// reports CANCELLED_EXPANDING even when it produced nothing.
				if ((this.expander != null) && (this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the source playlist before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving reports its own outcome through setStatus and its own broadcast, so
					// EXPANDED is replaced by SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFileName);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at the moment this intent is handled, not when it
			// was sent.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME"));
			return;
		}
		// Cancelling is handled in onStartCommand
		if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.CANCEL".equals(action))
			return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so CANCEL can stop work
		// already running on the worker. The intent is still passed to super for queuing, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
