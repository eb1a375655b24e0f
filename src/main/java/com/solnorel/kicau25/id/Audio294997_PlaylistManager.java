/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and through a status name persisted in private
 * SharedPreferences, which the static helpers read back. LOAD reads a file through a
 * PlaylistLoader and rejects it if it is older than the requested maximum age; on success it
 * becomes the static current playlist and AudioService is notified. EXPAND builds a larger
 * playlist around the current one from four string-array resources and may then save it, while
 * SAVE writes the current playlist to a file. A CANCEL intent marks the shared volatile fields so
 * running work can stop.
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

public class Audio294997_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy
	 * to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset in this instance, so once set, every later LOAD and EXPAND handled by the same
	 * instance ends as cancelled; SAVE does not check it.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives any one service instance; set by a successful LOAD or EXPAND and read
     * by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because onHandleIntent runs queued intents one at a
		// time, so a queued cancel would only run after the current job had finished.
		if (intent != null && "com.solnorel.kicau25.id.Audio294997.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still queued, but onHandleIntent matches none of its actions and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio294997_PlaylistManager() {
		super("Audio294997_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.solnorel.kicau25.id.Audio294997.PlaylistManager.action.LOAD", null, context, Audio294997_PlaylistManager.class);
		i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the age check in loadPlaylist, which needs maxAgeMillis > 0; an intent
		// with no such extra gets 86400000 ms instead.
		i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return i;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error; cancel and
	 * loader failure leave the status at LOADING, which onHandleIntent then turns into
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load so the time spent loading does not count toward the file's
				// age.
				long fileRequestTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				// early exit if cancel was called or the download did not succeed
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				long ageMs = fileRequestTime - loader.timestamp; // how old is the playlist?
				
				// A negative age, meaning a timestamp in the future, also counts as stale. For
				// example, with a max of 86400000, a request at 100000000 and a timestamp of
				// 10000000, the age is 90000000, which exceeds the max and gives STALE.
				if (maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis)) {
					// we don't want to load a stale file
					setStatus(PlaylistStatus.STALE);
					
					return null;
				}
				
				playlist = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// notify the AudioService about our playlist
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the persisted value, so it reports the last status even when no instance is running;
	 * UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.solnorel.kicau25.id.Audio294997.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.solnorel.kicau25.id.Audio294997.PlaylistManager.";
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences("com.solnorel.kicau25.id.Audio294997.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared field so onDestroy can see that a save is in progress.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				// notify the activity (if it's around) so it can update its UI
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                return;
			} catch (IOException e) {
				e.printStackTrace();
            }
		}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy() {
		// Skips cancelling the loader while the status is SAVING, so a write in progress is not
		// interrupted when the service is destroyed.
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
			String action = intent.getAction();
			
			if ("com.solnorel.kicau25.id.Audio294997.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked before the result, so a cancel takes precedence even over a successfully
				// loaded playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						// let interested activities know through a broadcast receiver
						Intent i = new Intent();
	                	i.setAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                	i.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Set before broadcasting so receivers calling getCurrentPlaylist get the
	                	// new playlist.
	                	currentPlaylist = playlist;
                        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
	                	i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                	broadcastManager.sendBroadcast(i);
	                }
				} else {
					// notify the activity of the failure
					if (status == PlaylistStatus.LOADING) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					Intent i = new Intent();
					i.setAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if ("com.solnorel.kicau25.id.Audio294997.PlaylistManager.action.EXPAND".equals(action)) {
				// Set before checking for a current playlist, so isExpanding is true even when
				// expanding then fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				
				// we can only expand the loaded playlist (if any)
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveToFilename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(saveToFilename) ? false : intent.getBooleanExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
						Resources res = getResources();

						if (res != null) {
							// Kept in the field before expanding so a CANCEL arriving meanwhile
							// can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								
								Playlist.PlaylistExpander playlistExpander = expander;
								// Copies the current playlist's metadata onto the expander so the
								// built playlist keeps it.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.image = playlist.image;
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancel during expand wins over any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// notify the AudioService about our expanded playlist
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							Intent i = new Intent();
		                	i.setAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                	i.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replacing the current playlist means a later SAVE writes the
		                	// expanded version.
		                	currentPlaylist = expandedPlaylist;
		                	i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                	broadcastManager.sendBroadcast(i);
		                }
						
						// Runs after the expanded broadcast, so PLAYLIST_EXPANDED is sent before
						// PLAYLIST_SAVED or the error, and the final status becomes SAVED or
						// ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveToFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists to expand, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if ("com.solnorel.kicau25.id.Audio294997.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// we can only save the loaded playlist (if any)
				Playlist playlist = currentPlaylist;
				
				String saveToFilename = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME");
				
				// A null current playlist or a missing filename ends in ERROR_SAVING through
				// savePlaylist.
				savePlaylist(playlist, saveToFilename);
			}
		}
	}
}
