/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the current
 * playlist with track data from string-array resources, and saves a playlist to a file. It reports
 * each outcome through local broadcasts and records a status in shared preferences. ACTION_LOAD
 * reads the file through a PlaylistLoader, rejects it if stale, and stores the result as the
 * static current playlist. ACTION_EXPAND and ACTION_SAVE work on that current playlist, so one of
 * them only succeeds after a load or a setCurrentPlaylist call. onStartCommand cancels work by
 * flagging the loader and expander fields that the worker thread is using.
 */
package com.solnorel.kicau25.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294991_PlaylistManager extends IntentService {
	/**
	 * Only the STATUS key is stored in this preferences file.
	 */
	private static final String PREFS = "com.solnorel.kicau25.id.Audio294991.PlaylistManager"; 
	
	private static final String STATUS = "STATUS";
	
	// Actions
	public static final String ACTION_LOAD = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.ERROR";
	
	// Extra Data
	public static final String EXTRA_FILENAME = "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS";
	/**
	 * Read as a long: zero or a negative value turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE = "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Assigned in onCreate. All results go out as local broadcasts, so only receivers in this
	 * process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager 
		broadcaster;
		
	public Audio294991_PlaylistManager() {
		super("Audio294991_PlaylistManager");		
	}
	
	/**
	 * Passes a max age of 0, which turns off the age check, so any existing file is accepted. The
	 * 24 hour default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio294991_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}
	

	/**
	 * Volatile because onStartCommand cancels these on the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value written by setStatus. Broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never cleared, so later intents handled by the same instance also
	 * see it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when open was cancelled or
	 * failed. After a cancel no status is written, so it stays LOADING; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {

		Playlist playlist = null;
		
		// A new loader is made for each load, so a cancel from onStartCommand reaches the current
		// one.
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return playlist;

		try {
			// Taken before the read so that the time spent loading does not count toward the
			// file's age.
			long startTime = System.currentTimeMillis();

			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// Example: start 100,000 and timestamp 40,000 give age 60,000 ms, which is fresh
			// under the 24 h default. A negative age means a modification time in the future, and
			// that also counts as stale.
			long age = startTime - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				/*
				 * Playlist is too old.
				 */
				setStatus(PlaylistStatus.STALE);

				return null;
			}

			// Status becomes FRESH only after the age check passes, and the audio service is told
			// before onHandleIntent broadcasts.
			playlist = loader.createPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			/*
			 * No playlist exists yet.
			 */
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. Because it reads preferences, callers can ask for
	 * the status without a running service. A stored string that is not an enum name makes valueOf
	 * throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String s;
				
				s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		
		return status;
	}
	
	
	/**
	 * Matches the action and broadcast constants but not the EXTRA_ ones, whose prefix differs.
	 */
	public static String getPrefixName() {
		return "com.solnorel.kicau25.id.Audio294991.PlaylistManager.";
	}

	/**
	 * Static, so it is shared by every instance and caller in the process. Load and expand replace
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running. A load is flagged as cancelled, and a pending or
		// running expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		
		// A single-pass loop: a break on bad input skips to the report below with ok still false.
		// Example: a null filename breaks early and gives ERROR_SAVING plus an error broadcast
		// with no filename.
		for (;;) {
			// Check input
			
			if (playlist == null)
				break;
			
			if ((filename == null) || "".equals(filename))
				break;
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			// On IOException ok stays false, so the failure is reported as ERROR_SAVING.
			try {
				loader.save(this, filename);
				ok = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			break;
		}
				
		if (ok) {
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		String action;
		String filename;
		
	    if (intent == null)
	    	return;
	    
		action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Load playlist from file
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to 24 hours only when the caller sent no max-age extra.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
			
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			boolean ok = false;
			
			// Checks the cancel flag, this load's loader, and any expander left from an earlier
			// expand. If any of them is cancelled, a loaded playlist is dropped and the code falls
			// through to CANCELLED_LOADING.
			if (!cancelled &&
					((loader == null) || !loader.isCancelled()) &&
					((expander == null) || !expander.isCancelled())) {
				if (playlist != null)
					ok = true;
				else {
					// Broadcast message that no playlist was loaded.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here holds the reason set by loadPlaylist, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
					return;
				}
			} 
			
			if (ok) {
				// Broadcast message that we completed loading.

				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers can fetch the playlist with
					// getCurrentPlaylist.
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}
				
				return;
			}

			// Reached only when a cancel was seen.
			setStatus(PlaylistStatus.CANCELLED_LOADING);

			broadcastError(filename, null);
			
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand playlist using resources
			boolean saveAfterExpanding = false;

			Playlist updatedPlaylist = null;
			
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the current playlist, so it fails when no load has stored one.
			Playlist playlist = Audio294991_PlaylistManager.getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			
			// The ids default to 0 when absent. getStringArray throws Resources.NotFoundException
			// for an id that does not exist, and nothing here catches it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test. Example: save requested with no
			// filename gives saveAfterExpanding true, then savePlaylist reports ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename)) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Only a cancel that arrived before this point is caught here.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlist.id);
				return;
			} else {
				resources = this.getResources();
				if (resources != null) {
					// Expand resources
					
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[]
								files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
						
						// The new playlist keeps the current playlist's metadata, and its tracks
						// come from the resource arrays.
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.image = playlist.image;
						
						updatedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after expand, so a cancel during expansion is reported as
			// CANCELLED_EXPANDING even when a playlist was built.
			if ((expander != null) && expander.isCancelled()) {
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);

				return;
			}
			
			if (updatedPlaylist != null) {
				// Broadcast update
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				if (updatedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers read the expanded version.
					setCurrentPlaylist(updatedPlaylist);
					i.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
				
				if (saveAfterExpanding) {
					// Status moves on to SAVING and then to SAVED or ERROR_SAVING, replacing
					// EXPANDED.
					savePlaylist(updatedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			// Save playlist to file
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = Audio294991_PlaylistManager.getCurrentPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null playlist or an empty filename is turned into ERROR_SAVING by savePlaylist.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect while an
     * earlier intent is still being handled. The queued cancel intent does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
    	if (intent != null) {
			action = intent.getAction();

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
    
    /**
     * commit writes synchronously, so readStatus called from another component sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
    	
		SharedPreferences p = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			
			if (e != null) {
				e.putString(STATUS, aStatus.name());
				e.commit();
			}
		}
    }
    
    /**
     * Carries the current status name. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
