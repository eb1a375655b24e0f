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

public class Audio295019_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.solnorel.kicau25.id.Audio295019.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.solnorel.kicau25.id.PlaylistManager.extra.";
	
	// IntentService actions 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Preferences
	private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	// The current playlist, shared across intents
	private static Playlist sharedPlaylist;

	public Audio295019_PlaylistManager() {
		super("Audio295019_PlaylistManager");
	}

	/**
	 * Create a load intent
	 *  The maximum age is set to 0: don't care how old the playlist is
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio295019_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 86400000 ms (24 h).
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		
		Playlist playlist = null;	
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load, so the age also counts the time spent loading.
				long now = System.currentTimeMillis();			
				
				loader.load(this, filename);
				
				// On cancel no status is set here; on failure ERROR_LOADING is set. Null is returned.
				if (loader.hasFailed() && !loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {

					boolean isStale = false;
					
					long ageInMilliseconds = now - loader.timestamp;
					// A negative age means the file timestamp is later than now, i.e. the clock
					// moved back.
					if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
						// The file data is either older than the maximum age or the device time has changed
						isStale = true;
					}
					
					// A stale file yields null with status STALE, which the NOT_LOADED broadcast
					// then reports.
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}							

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Status lives in preferences so other components can query it through these static helpers
	 * without a service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}	
		
		return status;
	}

	/**
	 * Convenience method to assist with obtaining BROADCAST_ ACTIONs
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING, as does an IOException
	 * from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			// Propagate status to any listeners
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					
					loader.save(this, filename);
					// Propagate status to any listeners
					setStatus(PlaylistStatus.SAVED);							
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
	                broadcastManager.sendBroadcast(intent);	
	                
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
		
		// Propagate error to any listeners
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * broadcastError reads this.status, so call this first. commit() writes synchronously, so the
	 * static readers see the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast the error to any listeners 
        broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	* Gets reference to the shared playlist object for the current execution
	*/	
	static Playlist getSharedPlaylist() {
		
		// Returns null if a shared playlist hasn't been loaded yet 
		return sharedPlaylist;
	}
	
	/**
	 * Tests whether the PlaylistManager is in process of expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tests whether the PlaylistManager is in process of loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Tests whether the PlaylistManager is in process of saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	
		// Stop the loading or expanding operation if it is still running
		// before this service is destroyed
		
		if (status != PlaylistStatus.SAVING)
		{
			// While saving, the loader is not marked cancelled, so a save can run to its end.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();		
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Save the status first
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Only process the intent if a filename has been specified
				if (filename != null && !"".equals(filename)) {
										
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
										
					// Cancellation may be flagged on the service, the loader or the expander. Any
					// one of them turns the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
 						// Finished loading
						if (playlist != null) {
							
							// Notify any listeners
							if (playlist != null) {						
								Intent propagateIntent = new Intent();
								propagateIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								propagateIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers that call
								// getSharedPlaylist get this playlist.
								sharedPlaylist = playlist;
								propagateIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
								propagateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                broadcastManager.sendBroadcast(propagateIntent);	
							}			
						} else {
							// Notify any listeners
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			                broadcastManager.sendBroadcast(errorIntent);	
						}
					} else {						
						// Propagate status to any listeners
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Propagate error to any listeners
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Save the status first
				setStatus(PlaylistStatus.EXPANDING);
				
				// Work on the current shared playlist
				Playlist contractedSharedPlaylist = sharedPlaylist;
				if (contractedSharedPlaylist != null) {
					// Make a backup copy of the playlist id
					String id = contractedSharedPlaylist.id; 
					
					// Fetch intent parameters
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Only an empty filename turns this off. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						// Propagate status to any listeners
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The id is sent so listeners know which playlist the failure belongs to.
						broadcastError(null /*Do not update the status of sharedPlaylist with the current filename*/, contractedSharedPlaylist.id);
						return;
					} else {
						// Continue working on sharedPlaylist
						if (contractedSharedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {							
								expander = new Playlist.PlaylistExpander(contractedSharedPlaylist.id, contractedSharedPlaylist.title);
								if (expander != null) {
									
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// The playlist's description, author, category and image are
									// carried over to the expanded playlist.
									expander.description = contractedSharedPlaylist.description;
									expander.author = contractedSharedPlaylist.author;
									expander.category = contractedSharedPlaylist.category;
									expander.image = contractedSharedPlaylist.image;
									// Expand the playlist from the resource arrays and fetch the result
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}							
					}
					
					// A cancel from onStartCommand during expand() is reported here, even though a
					// playlist may have been returned.
					if (expander != null && expander.isCancelled()) {						
						// Propagate status to any listeners
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*Do not update the status of sharedPlaylist with the current filename*/, id);
					}
					else if (expandedPlaylist != null) {						
						// Propagate status to any listeners
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the contracted playlist, before sharedPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(contractedSharedPlaylist);
						
						
						// Notify any listeners
						if (expandedPlaylist != null) {						
							Intent propagateIntent = new Intent();
							propagateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							propagateIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers reading getSharedPlaylist
							// see the expanded playlist.
							sharedPlaylist = expandedPlaylist;
							propagateIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                broadcastManager.sendBroadcast(propagateIntent);	
						}
											
						// Saving comes after the EXPANDED broadcast, so listeners then get SAVING
						// and SAVED, or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						// Propagate status to any listeners
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /*Do not update the status of sharedPlaylist with the current filename*/, id);
					}
				} else {
					// Propagate status to any listeners
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*Do not update the status of sharedPlaylist with the current filename*/, null /*Do not update the status of sharedPlaylist with the current id*/);
				}
								
			} else if (ACTION_SAVE.equals(action)) {
								
				// Save the status first
				setStatus(PlaylistStatus.SAVING);
		
				Playlist clonedACopyOfTheSharedPlaylist = sharedPlaylist;
												
				// Fetch the required filename from the intent
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				
				// Save the playlist (reports an error if there is no shared playlist)
				savePlaylist(clonedACopyOfTheSharedPlaylist, filename);					
								
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so a CANCEL takes effect while onHandleIntent is
		// still busy on the worker thread. Handled in onHandleIntent, it would wait in the queue
		// behind the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			if (loader != null) {
				// Let the loader cancel it self
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				// Let the expander cancel it self
				expander.cancel();
			}
			
			stopSelf();
		}
		// The CANCEL intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
