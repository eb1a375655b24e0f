/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. Each start intent is routed by its action in onHandleIntent; a cancel
 * intent is acted on earlier, in onStartCommand, so it can reach a task that is still running. The
 * current playlist lives in a static field: a load sets it, an expand reads and replaces it, and a
 * save writes it out. Every status change is also written to private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can be called from other components without a
 * service instance.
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

public class Audio294985_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name, so
	 * it must be set before they run.
	 */
	private volatile PlaylistStatus status;

	
	/**
	 * Static so the playlist outlives this service instance, which an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile; saving reuses this field too.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a cancel intent and read by the load and expand branches.
	 */
	private volatile boolean cancelled;
	
	public Audio294985_PlaylistManager() {
		super("Audio294985_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	final static String PACKAGE_PREFIX = "com.solnorel.kicau25.id.Audio294985.PlaylistManager";

	final static String ACTION_LOAD  = PACKAGE_PREFIX + ".action.LOAD";
	final static String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	final static String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	final static String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

	final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED  = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	final static String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String fileUrl) {
		// Explicit intent aimed at this service, with no data URI.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio294985_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileUrl);
		// A value of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
		// falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent; 
	}

	final static String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Loads the given playlist file synchronously.
	 * @param url the playlist file
	 * @param maxAgeMillis the maximum age of the file, or 0 for no limit
	 * @return A loaded Playlist object, or null.
	 */
	private Playlist loadPlaylist(String url, long maxAgeMillis) {
		Playlist result = null;
		
		// Kept in the field rather than a local so a cancel or onDestroy can mark it cancelled
		// during load.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				long now = System.currentTimeMillis();
				loadTask.load(this, url);
				// A cancel leaves the status as the caller set it, a failure sets ERROR_LOADING,
				// and null is returned.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (loadTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Negative ages, with a timestamp in the future, count as stale too. For example,
				// with a max age of 86,400,000 and a file 90,000,000 ms old, the status becomes
				// STALE and null is returned.
				long ageMillis = now - loadTask.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loadTask.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before onHandleIntent stores the playlist as
					// current.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}

	final static String PLAYLIST_MANAGER_DATA = "com.solnorel.kicau25.id.Audio294985.PlaylistManager"; 

	final static String PREF_STATUS = "STATUS";
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a constant of
	 * the enum makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_DATA, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getPackagePrefix() {
		// Same prefix with a trailing dot, so callers can append a suffix directly.
		return PACKAGE_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio294985_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	final static String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID"; 

	/**
	 * A null playlist, a null or empty file name, and an IOException all end in ERROR_SAVING plus
	 * an error broadcast; only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {				
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Uses the loader type for writing, and stores it in loadTask so the cancel path can
			// reach it.
			loadTask = new Playlist.PlaylistLoader(playlistToSave);
			if (loadTask != null) {
				try {
					loadTask.save(Audio294985_PlaylistManager.this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Uses commit rather than apply, so the value is on disk before the next broadcast and a
	 * static reader sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_DATA, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The file name and playlist id are added only when non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final static String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any onHandleIntent call; onCreate runs first on each new instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running loader is cancelled unless the status is SAVING, so an in-progress save is
		// left to finish.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist finalResult;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				finalResult = null;
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms, one day, used only when the intent carries no
				// max-age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (file != null && !"".equals(file)) {
					finalResult = loadPlaylist(file, maxAge);
					// Checked after the load returns, so a cancel that arrived during the load
					// discards any result and reports CANCELLED_LOADING.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
						return;
					}
					if (finalResult != null) {
						if (finalResult != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(finalResult);
							broadcastIntent.putExtra(EXTRA_FILENAME, file);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finalResult.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, file);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				finalResult = null;
				// Expansion works on whatever playlist a previous load or expand left as current;
				// with none, it reports ERROR_EXPANDING with no id.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so saving then depends only
					// on the flag, and savePlaylist rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						String[] fileUrls = null;
						String[] titles = null;
						String[] subtitles = null;
						String[] albumArtUrls = null;
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandTask != null) {
								// The four resource ids name parallel string arrays: track URLs,
								// titles, descriptions and track types.
								fileUrls = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								subtitles = resources.getStringArray(descriptionsResId);
								albumArtUrls = resources.getStringArray(trackTypesResId);
								// Copies the current playlist's metadata so the expanded playlist
								// keeps it.
								expandTask.description = playlist.description;
								expandTask.author = playlist.author;
								expandTask.category = playlist.category;
								expandTask.image = playlist.image;
								finalResult = expandTask.expand(fileUrls, titles, subtitles, albumArtUrls).build(); 
							}
						}
					}
					// A cancel that arrives during expand wins over any result.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); 
						return;
					} 
					if (finalResult != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist); 
						if (finalResult != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded result replaces the current playlist, so later saves
							// and expands use it.
							setCurrentPlaylist(finalResult);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finalResult.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so receivers see EXPANDED
						// before any SAVED or error.
						if (saveAfterExpanding) {
							savePlaylist(finalResult, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself; setting it here also covers the case
				// where it fails straight away.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
 			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
 			} 
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Stops the service, so onDestroy also cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
