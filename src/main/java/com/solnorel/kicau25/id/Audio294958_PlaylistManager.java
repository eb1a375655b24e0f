/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and keeps the result in a static current playlist that other code reads through
 * getCurrentPlaylist. Every step records a status in a field and also in private
 * SharedPreferences, so the static readStatus helpers can report progress without holding the
 * service instance. Each outcome goes out as a local broadcast carrying the filename, the playlist
 * id or the status. A cancel request is handled in onStartCommand on the main thread, before it is
 * queued; it sets flags that the worker checks after each long step.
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

public class Audio294958_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.action.CANCEL";

	/**
	 * These go through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys omit the Audio294958 segment, so getActionPrefix matches the actions and
	 * broadcasts but not these keys.
	 */
	static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String MANAGER_PREFERENCES = "com.solnorel.kicau25.id.Audio294958.PlaylistManager";
	static final String PARAM_STATUS = "STATUS";

	/**
	 * This is 24 hours, used only when a load intent has no max-age extra; createLoadIntent always
	 * puts 0, which turns the age check off.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * This is volatile because the worker thread writes it while onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * It is set only by a cancel request in onStartCommand, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander are replaced on each request and kept in fields so that
	 * onStartCommand and onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * This is static so callers outside the service can read the last loaded or expanded playlist
	 * after the service has stopped.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.solnorel.kicau25.id.Audio294958.PlaylistManager.";
	}
	
	public Audio294958_PlaylistManager() {
		super("Audio294958_PlaylistManager");		
	}

	/**
	 * A max age of 0 makes loadPlaylist accept any saved timestamp, so the playlist is never
	 * reported as STALE.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio294958_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. valueOf round-trips because setStatus is the only
	 * writer here and stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PARAM_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PARAM_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;	
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit() writes synchronously, so readStatus already sees the new value before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PARAM_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status, for example NOT_FOUND or CANCELLED_EXPANDING, tells receivers which
	 * failure occurred. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set by the time the
		// worker uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* Called by the system to notify a Service that it is no longer used and is being removed. 
	 * The service should clean up any resources it holds (threads, registered receivers, etc) at this point. 
	 * Upon return, there will be no more calls in to this Service object and it is effectively dead. */
	@Override 
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress can finish
		// writing. Otherwise it is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/* This method is invoked on the worker thread with a 
	 * request to process. Only one Intent is processed at a time, 
	 * but the processing happens on a worker thread that runs independently
	 *  from other application logic. So, if this code takes a long time, 
	 *  it will hold up other requests to the same IntentService, 
	 *  but it will not hold up anything else. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					//
					// Ensure loading was not cancelled before reporting the result
					//
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast so that receivers
							// calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
					} else {
						// A null playlist covers a stale, missing or unreadable file; EXTRA_STATUS
						// carries which one, for example STALE.
						Intent outIntent = new Intent();
						outIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(outIntent);
					}
					return;
				} else {
					//
					// No filename specified, so treat as error
					//
					setStatus(PlaylistStatus.ERROR_LOADING);
					// An empty or null filename sets ERROR_LOADING without any attempt to read.
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				final Playlist playlist2 = currentPlaylist;
				final String playlistId = playlist2 != null ? playlist2.id : null;
				if (playlist2 != null) {
					// The four resource ids must name string arrays; a missing extra becomes 0.
					final int fileResIds = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titleResIds = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionResIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0); 
					final int typeResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);  					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving even when the flag is set. A null filename
					// still reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					//
					// Ensure is not cancelled before proceeding further
					//
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist2.id);
						return;
					} else if (playlist2 != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
							if (expander != null) {
								// Create resources from passed-in resource IDs
								String files[] = resources.getStringArray(fileResIds);
								String titles[] = resources.getStringArray(titleResIds);
								String descriptions[] = resources.getStringArray(descriptionResIds);
								String trackTypes[] = resources.getStringArray(typeResIds);
								// The metadata of the current playlist is copied onto the
								// expander, so the built playlist keeps it.
								expander.description = playlist2.description;
								expander.author = playlist2.author;
								expander.category = playlist2.category;
								expander.image = playlist2.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					//
					// Ensure is not cancelled when done - another thread could try to cancel it while expanding is finishing up
					//
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist2);
						//
						// Broadcast playlist expanded event
						//
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced by the expanded playlist before the
							// broadcast.
							currentPlaylist = playlist;
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					//
					// No playlist to expand, so report an error
					//
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				// This saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				final Playlist playlist2 = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist2, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the load is stopped, fails, is stale, is not found or hits an I/O error. A
	 * stopped load leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Try to load playlist
				long millisecsNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without touching the status; onHandleIntent then
				// reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long ageMillisecs = millisecsNow - loader.timestamp;
				// With a max age of 86400000 and a file saved 25 hours ago, the age is 90000000,
				// which is more than the max, so the result is STALE and null. A timestamp in the
				// future gives a negative age and is also stale.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {				
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the field, so a cancel or destroy acts
			// on the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				Intent outIntent;
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					outIntent = new Intent();
					outIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(outIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This is reached when the guard rejects the input or when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    /*  Cancels any requests in progress and stops the service */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a busy worker immediately. The CANCEL intent is still queued by super, and
		// onHandleIntent ignores it.
		final String action = intent != null ? intent.getAction() : null;
		if (action != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels any loader or expander that
			// is still pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
