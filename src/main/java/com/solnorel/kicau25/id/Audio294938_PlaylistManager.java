/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. Load reads a file
 * through Playlist.PlaylistLoader and keeps the result in the static loadedPlaylist. Expand builds
 * a new playlist from that loaded one plus four string-array resources, and can then save it. Save
 * writes loadedPlaylist to a file. Each outcome goes out as a local broadcast, and each step
 * writes a PlaylistStatus to a volatile field and to private SharedPreferences, which other
 * components poll through readStatus and the is… helpers. Cancel runs earlier, in onStartCommand
 * on the main thread, and flags the live loader or expander that onHandleIntent checks.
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

public class Audio294938_PlaylistManager extends IntentService {

	/**
	 * Actions that callers send to this service; each one selects a branch in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, sent only through LocalBroadcastManager, so they reach only receivers
	 * inside this app process.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the action strings, so senders and receivers must use
	 * these exact constants.
	 */
	private static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file; PREFERENCE_STATUS holds the PlaylistStatus constant
	 * name.
	 */
	private static final String PREFERENCES = "com.solnorel.kicau25.id.Audio294938.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so a loaded playlist outlives this service instance and is visible to later intents
	 * and other classes.
	 */
	private static Playlist loadedPlaylist;

	public Audio294938_PlaylistManager() {
		super("Audio294938_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which applies only when the age is
	 * above zero; intents built without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio294938_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled, so the file write is not
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent joins the worker queue, so cancel takes effect at once instead of
		// waiting behind queued jobs; the intent is still passed to super, so it also reaches
		// onHandleIntent's empty branch.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					// Error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancel is checked only after the load returns, because loadPlaylist returns null
				// on cancel without setting a status.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers can read it through
					// getLoadedPlaylist.
					setLoadedPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				else {
					Intent intentError = new Intent();
					intentError.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					intentError.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason that loadPlaylist recorded, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					intentError.putExtra(EXTRA_STATUS, status.name());
					intentError.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intentError);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the loaded playlist
				final Playlist contextPlaylist = loadedPlaylist;
				if (contextPlaylist == null) {
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion so error broadcasts can name the source playlist even
				// if loadedPlaylist changes.
				final String expandedFor = contextPlaylist.id;
				// A missing extra gives 0, and Resources.getStringArray throws
				// Resources.NotFoundException for that id, so callers must supply all four.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null file name passes this check; savePlaylist then reports ERROR_SAVING for
				// it.
				if (!"".equals(fileName))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, contextPlaylist.id);
					return;
				}
				else if (contextPlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						// Assigned to the field before expanding so onStartCommand or onDestroy
						// can cancel it mid-run.
						expander = new Playlist.PlaylistExpander(contextPlaylist.id, contextPlaylist.title);
						if (expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.description = contextPlaylist.description;
							expander.author = contextPlaylist.author;
							expander.category = contextPlaylist.category;
							expander.image = contextPlaylist.image;
							expandedPlaylist =
									expander.expand(files, titles, descriptions, trackTypes)
										.build();
						}
					}
				}
				// A cancel reported by the expander overrides any playlist it built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedFor);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// loadedPlaylist is replaced just after, before the broadcast.
					AudioService.onPlaylistExpanded(contextPlaylist);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expandedPlaylist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
				}
				else {
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedFor);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds when this intent runs, which may be a loaded
				// or an expanded playlist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, interrupt, stale file, missing file or I/O error. The status is set
	 * in every case except cancel.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxAgeMillisecs) {
		// The loader is kept in the field, not a local, so a cancel from the main thread can reach
		// it during load.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or interrupted; an interrupt is reported as ERROR_LOADING
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// For example, startTime 1,000,000 and timestamp 900,000 give an age of 100,000
				// ms, which is fresh under the one-day limit; a timestamp later than startTime
				// gives a negative age, which also counts as stale.
				final long playlistAge = startTime - loader.timestamp;
				if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
					// Stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates input before touching the loader, so a bad request leaves the current loader field
	 * alone.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// Error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// Setting SAVING first stops onDestroy from cancelling this loader during the write.
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist to be written and replaces any loader left by an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			// Error
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus before this to report the right
	 * reason.
	 */
	private void broadcastError(String fileName, String expandedFor) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (expandedFor != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedFor);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same prefix as the action and broadcast strings above, so callers can build or match those
	 * names.
	 */
	public static String getPackagePrefix() {
		String packagePrefix = "com.solnorel.kicau25.id.Audio294938.PlaylistManager.";
		return packagePrefix;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES,
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS))
				status = PlaylistStatus.valueOf(
						preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio294938_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work without
	 * a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

}
