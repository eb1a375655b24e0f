/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and keeps the result in a static current playlist that other classes read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so callers can poll readStatus and its helpers. Each outcome is then reported
 * through local broadcasts that carry the file name, the playlist id or the status name. A cancel
 * request is caught in onStartCommand on the main thread, which flags the loader and expander that
 * the worker thread reads; onDestroy does the same for work still running. Expansion and saving
 * start from the current playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio294999_PlaylistManager extends IntentService
{
	private static final String PACKAGE_ID = "com.solnorel.kicau25.id.Audio294999.PlaylistManager";

	private static final String ACTION_LOAD = PACKAGE_ID + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_ID + ".action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_ID + ".action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_ID + ".action.CANCEL";

	/**
	 * Extra keys use a prefix without the Audio294999 part, so unlike the actions and broadcasts
	 * they do not start with getPackagePrefix().
	 */
	private static final String EXTRA_PREFIX = "com.solnorel.kicau25.id.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PACKAGE_ID + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * The status is kept under the single key PREF_LAST_STATUS in a private preferences file named
	 * after PACKAGE_ID.
	 */
	private static final String SHARED_PREFS = PACKAGE_ID;
	private static final String PREF_LAST_STATUS = "STATUS";
	/**
	 * 86,400,000 ms is 24 hours; it applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so it outlives each service instance; it is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread; playlistFile holds the loader of the latest
	 * load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset, so once a cancel arrives it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Every action and broadcast name begins with this value.
	 */
	public static String getPackagePrefix() { return PACKAGE_ID + "."; }

	public Audio294999_PlaylistManager()
	{
		super("Audio294999_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio294999_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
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

	/**
	 * Returns whatever setStatus last stored, which may come from an earlier service instance, or
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_LAST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_LAST_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone; otherwise a loader still loading or saving is
		// marked cancelled, and a pending or running expander is cancelled, before the worker
		// thread is shut down.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the one-day default applies; createLoadIntent always sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// A cancel that arrived during the load wins over any result, even a playlist that
			// loaded successfully.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // currentPlaylist is replaced before the broadcast goes out, so receivers that
			        // call getCurrentPlaylist see the new playlist.
			        currentPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); //This can be used to check against the currentPlaylist
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // The status is normally the one loadPlaylist set, such as STALE, NOT_FOUND or
		        // ERROR_LOADING, so receivers can tell why nothing loaded.
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		        broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			
			// Expansion works from a local copy of the current playlist; without one it falls
			// through to ERROR_EXPANDING with no playlist id.
			final Playlist lastPlaylist = currentPlaylist;
			if (lastPlaylist != null)
			{
				playlistId = lastPlaylist.id; //We'll need this for broadcasting
				// Each resource id defaults to 0 when its extra is absent and is passed straight
				// to getStringArray.
				final int stationsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int namesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name counts as not empty here, so a save is still attempted and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(outputFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastPlaylist.id);
					return;
				}
				else if (lastPlaylist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The expander is stored in the field before expanding, so a cancel from
						// onStartCommand or onDestroy can reach it while expand runs.
						expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
								
						if (expander != null)
						{
							final String[] files = resources.getStringArray(stationsId);
							final String[] titles = resources.getStringArray(namesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] types = resources.getStringArray(typesId);

							// The expanded playlist keeps the id, title, description, author,
							// category and image of the playlist it came from.
							expander.description = lastPlaylist.description;
							expander.author = lastPlaylist.author;
							expander.category = lastPlaylist.category;
							expander.image = lastPlaylist.image;

							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(lastPlaylist);

					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The expanded playlist replaces the current one before the broadcast and
				        // before any save.
				        currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); //This can be used to check against the currentPlaylist
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(playlist, outputFilename);
				}
				else
				{
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, playlistId);
				}
	
				return;
			}
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(null, playlistId);
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, ahead of the queued work, so a cancel
		// can interrupt the request already running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or fails with an I/O
	 * error. A cancelled load sets no status of its own; a failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistFile != null)
		{
			try
			{
				// now is taken before loading, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					if (!playlistFile.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
				}
				// With maxAge 86400000 and a file stamped 25 hours before now, age is 90000000 and
				// the load is STALE; a timestamp after now gives a negative age and is also STALE.
				long age = now - playlistFile.timestamp;
				if (maxAge > 0L && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Only a fresh load notifies AudioService; stale or failed loads do not.
				playlist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
		        AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Used by both the SAVE action and save-after-expand; rejects a null playlist and a null or
	 * empty file name with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);	
		// The new loader goes in playlistFile so onDestroy, seeing status SAVING, leaves it alone,
		// while a cancel request still marks it cancelled.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile != null)
		{
			try
			{
				playlistFile.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);

		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, fileName);
		        broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
		        broadcastError(fileName, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_LAST_STATUS, status.name());
				// commit writes synchronously, so the stored value is in place before this method
				// returns and before any broadcast that follows.
				editor.commit();
			}
		}  		
	}

	private void broadcastError(String fileName, String playlistId)
	{
        // Reads the status field for EXTRA_STATUS, so every caller sets the status first; a null
        // file name or id is left out of the intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist s)
	{
		currentPlaylist = s;
	}
}
