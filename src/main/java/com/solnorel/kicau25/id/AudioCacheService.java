/*
 * Keeps the selected audio cache map, which ties source URIs to local files, and drives separate
 * loader, saver, downloader and updater services through local broadcasts. Requests arrive as
 * ACTION_* intents in onStartCommand or as CacheConnection calls through the binder. Each request
 * starts a worker service, and the four inner receivers handle that worker's result broadcasts.
 * They update cacheMap, the pending URL set and activeDownloads, then re-broadcast AudioCache.*
 * events. The fields currentFile, loadingFile, pendingSaveFile and nextFile decide which results
 * are accepted, and map objects reach the workers by file name through the static cacheMaps
 * registry.
 */
package com.solnorel.kicau25.id;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can use it either by binding, through the ServiceBinder returned from onBind, or by
 * starting it with the ACTION_* intents below. Both routes end in the same download, delete, load
 * and save methods.
 */
public class AudioCacheService extends Service implements CacheConnection
{
	/**
	 * Handles results from AudioCacheSaver, but only for the file recorded in pendingSaveFile, so
	 * stale or unrelated save results are ignored. Every accepted outcome clears pendingSaveFile,
	 * which lets startSaver accept that file again. It then starts any load that was deferred in
	 * nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solnorel.kicau25.id.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// Recording the save time makes hasUnsavedChanges false until a later status
					// change moves lastChangeTime past it.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					pendingSaveFile = "";
					// A load deferred in nextFile runs only after the save finishes, so loading
					// and saving do not overlap for this service.
					if (nextFile != null && nextFile.length() > 0)
					{
						loadCache(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.solnorel.kicau25.id.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					broadcastCancelled(filename);
					pendingSaveFile = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						loadCache(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.solnorel.kicau25.id.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// The generic error broadcast carries an empty FILE extra rather than the file
					// name.
					broadcastError();
					pendingSaveFile = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						loadCache(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}
	/**
	 * Handles results from AudioCacheLoader in two modes. Loads flagged MERGE_AND_DELETE, started
	 * by loadForMerge, fold another file's map into the current one. Plain loads, started by
	 * loadCache, complete the selection of currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solnorel.kicau25.id.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.solnorel.kicau25.id.extra.MERGE_AND_DELETE", false))
					{
						// mergeCache returns true only when the registry held a map for this file.
						// Only then is the change recorded and LOADED broadcast.
						if (mergeCache(filename))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A plain load is applied only if its file is still current, so a load
						// that finishes after changeFile has switched files is dropped.
						if (filename.equals(currentFile))
						{
							// loadingFile still equals filename at this point. So if selectCache
							// finds no registered map and calls loadCache, the duplicate check
							// there suppresses a second load. With merge set, entries gathered in
							// the placeholder map while loading are folded into the loaded map.
							selectCache(filename, true);
							if (filename.equals(nextFile))
								nextFile = "";
							// Loading counts as a change, so the next saveIfChanged writes the
							// merged result back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.solnorel.kicau25.id.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Only the load currently in flight reports a cancellation.
				String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.solnorel.kicau25.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
				// For merge loads, a missing file is recorded in preferences so loadForMerge skips
				// it from then on. No broadcast is sent for it.
				if (intent.getBooleanExtra("com.solnorel.kicau25.id.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.solnorel.kicau25.id.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
				// Errors of merge loads are dropped silently, and only the tracked plain load
				// reports an error.
				if (!intent.getBooleanExtra("com.solnorel.kicau25.id.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	/**
	 * Relays FileDownloader events into cacheMap, the notification and the download count. An
	 * event is accepted when it was started for currentFile or when its URI is tracked by the
	 * current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.AUDIO_CACHE_FILENAME");
			// whether the download was started for the currently selected cache file
			boolean current = ((filename != null) && (filename.equals(currentFile)));
			
			if ("com.solnorel.kicau25.id.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solnorel.kicau25.id.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// DOWNLOADING has no return, so control falls through to the later action
					// checks, and none of them match.
					if (current || cacheMap.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra("com.solnorel.kicau25.id.extra.TO_PATH");
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						// The URI is marked as pending here as well as in download(). ArraySet
						// ignores duplicates, so the later release happens only once.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			
			if ("com.solnorel.kicau25.id.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solnorel.kicau25.id.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (current || cacheMap.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra("com.solnorel.kicau25.id.extra.TO_PATH");
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {}
							}
						}
						// This is computed before the URI is removed from pendingUrls, because
						// afterwards isPending would return false and the count would not be
						// released.
						boolean releaseForeground = (current || isPending(fromUri));
						// pendingUrls is set back to null when it empties. isPending and
						// addPending both handle null.
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (releaseForeground)
						{
							// One count is released per finished download and clamped at zero
							// against stray events. At zero the map is saved if it changed and the
							// foreground notification is removed.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloads of another cache file are recorded by the updater service
					if (!current)
					{
						String toPath = intent.getStringExtra("com.solnorel.kicau25.id.extra.TO_PATH");
						// The forward needs a cache file name, a source URI and a target path. All
						// original extras, including autoplay, travel with it. If the URI is
						// tracked but belongs to another file, both the update above and this
						// forward run.
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							Intent updateIntent = new Intent("com.solnorel.kicau25.id.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.solnorel.kicau25.id.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.solnorel.kicau25.id.extra.KEY", fromUri);
							updateIntent.putExtra("com.solnorel.kicau25.id.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}
			
			if ("com.solnorel.kicau25.id.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solnorel.kicau25.id.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (current || cacheMap.isTracked(fromUri))
					{
						// Missing extras default to 0, and both values are cast to int for
						// setProgress.
						long totalBytes = intent.getLongExtra("com.solnorel.kicau25.id.extra.TOTAL_BYTES", 0);
						long progressBytes = intent.getLongExtra("com.solnorel.kicau25.id.extra.PROGRESS_BYTES", 0);
						String toPath = intent.getStringExtra("com.solnorel.kicau25.id.extra.TO_PATH");
						String fname = toPath != null ? toPath : "";
						if (fname != null)
						{
							// keep only the file name part of the path
							int j = fname.lastIndexOf('/');
							// The backslash is tried only when there is no forward slash. For
							// example, "dir\b.ogg" becomes "b.ogg", while a name with neither
							// separator is kept whole.
							if (j < 0)
								j = fname.lastIndexOf('\\');
							if (j >= 0)
								fname = fname.substring(j + 1);
						}
						Notification notification = getNotificationBuilder().setContentText(fname).setProgress((int)totalBytes, (int)progressBytes, false).build();
						// It uses the same id as the foreground notification, so the ongoing
						// notification is updated in place rather than a new one being posted.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			
			// A cancellation sets the item state and releases the download count, but sends no
			// AudioCache broadcast of its own.
			if ("com.solnorel.kicau25.id.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solnorel.kicau25.id.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (current || cacheMap.isTracked(fromUri))
					{
						cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
						if (current || isPending(fromUri))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			
			if ("com.solnorel.kicau25.id.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solnorel.kicau25.id.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (current || cacheMap.isTracked(fromUri))
					{
						cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
						// A downloader message is passed on with the URI. Without one, the generic
						// error with an empty FILE extra is sent.
						if (errorMessage != null && errorMessage.length() > 0)
							broadcastFileError(fromUri, errorMessage);
						else
							broadcastError();
						if (current || isPending(fromUri))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater results for downloads that were forwarded to another cache file. A
	 * key that is pending here releases one download count. On SAVED the DOWNLOADED broadcast goes
	 * out whether the key is pending or not.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solnorel.kicau25.id.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.kicau25.id.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.solnorel.kicau25.id.extra.PATH");
					if (intent.getBooleanExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false))
					{
						// A PendingIntent that was cancelled meanwhile is skipped without error.
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {}
						}
					}
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.solnorel.kicau25.id.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.kicau25.id.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.solnorel.kicau25.id.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.kicau25.id.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * These action strings select the branch in onStartCommand. ACTION_SET_ITEM is accepted there
	 * but changes nothing.
	 */
	public static final String ACTION_START = "com.solnorel.kicau25.id.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.solnorel.kicau25.id.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.solnorel.kicau25.id.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.solnorel.kicau25.id.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.solnorel.kicau25.id.AudioCache.action.DELETE";
	/**
	 * Every broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers inside this app process see it.
	 */
	public static final String BROADCAST_LOADED = "com.solnorel.kicau25.id.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.solnorel.kicau25.id.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_SAVED = "com.solnorel.kicau25.id.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.solnorel.kicau25.id.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.solnorel.kicau25.id.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.solnorel.kicau25.id.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.solnorel.kicau25.id.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = "com.solnorel.kicau25.id.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * A process-wide registry of maps keyed by cache file name. It lets worker services started by
	 * name, such as the saver and loader, share map objects with this service. It is created on
	 * first put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty or null name is ignored, and a null map removes the entry. Both checks matter
	 * because ConcurrentHashMap rejects null keys and values.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	/**
	 * Returns null for an empty name, an uncreated registry or a missing entry. Callers treat null
	 * as "not loaded yet".
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
			{
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * hasUnsavedChanges compares this with lastChangeTime. Both start at 0, so nothing is unsaved
	 * until a status change or load bumps lastChangeTime.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * The name whose map is cacheMap. An empty string means no file has been selected yet. It is
	 * also stamped into download and cancel intents, so later events can be matched to it.
	 */
	private String currentFile = "";
	private String nextFile = "";
	/**
	 * Counts download() calls not yet released. The foreground notification is held while it is
	 * above zero.
	 */
	private int activeDownloads;
	private Set<String> pendingUrls;
	/**
	 * The file whose save is in flight. It is null until onCreate sets it to an empty string, and
	 * equals(null) is false, so startSaver still works before that.
	 */
	private String pendingSaveFile;
	/**
	 * The file of the plain load in flight. loadCache uses it to skip duplicate requests, and the
	 * loader receiver uses it to accept results.
	 */
	private String loadingFile;
	/**
	 * Saves currentFile only when a change is newer than the last confirmed save. For example, a
	 * change at 1000 after a save at 900 starts the saver. startSaver returns early if no file is
	 * selected.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			long lastChange = System.currentTimeMillis();
			String filename = currentFile;
			startSaver(filename, cacheMap);
		}
	}
	/**
	 * Stores "notfound_" plus the file name as true in the private preferences named
	 * AudioCacheService. apply() writes in the background, and loadForMerge reads the flag to skip
	 * the file.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Does nothing for an empty name, a null map, or a file already being saved. Otherwise it
	 * registers the map under the same name it passes in FILENAME, records pendingSaveFile, and
	 * starts AudioCacheSaver as a foreground service.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() == 0 || cacheMap == null)
			return;
		if (filename.equals(pendingSaveFile))
			return;
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cacheMap);
		saverIntent.putExtra("com.solnorel.kicau25.id.extra.FILENAME", filename);
		pendingSaveFile = filename;
		ContextCompat.startForegroundService(this, saverIntent);
	}
	/**
	 * Makes filename current. With no registered map, an empty placeholder map is installed and
	 * registered, and a load is started. Its LOADED result comes back here with merge set. With a
	 * registered map, that map takes this service's callbacks, optionally absorbs the previous
	 * current map, and becomes current.
	 */
	private void selectCache(String filename, boolean mergeCurrentMap)
	{
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null)
		{
			this.cacheMap = new AudioCacheMap(deleteCallback);
			this.cacheMap.statusListener = statusListener;
			putCacheMap(filename, this.cacheMap);
			loadCache(filename);
		}
		else
		{
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = statusListener;
			if (mergeCurrentMap && this.cacheMap != null)
			{
				if (cacheMap != this.cacheMap)
					cacheMap.merge(this.cacheMap);
			}
			this.cacheMap = cacheMap;
		}
		// currentFile is updated last, after cacheMap, so the two always refer to the same file
		// when the method returns.
		currentFile = filename;
	}
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * Applies only to a registered map of a file other than the current one. The current map's
	 * entries are merged into the loaded map, which then becomes current and is re-registered
	 * under currentFile. The source file is then deleted from storage, marked not found and
	 * dropped from the registry. Returns true only on that path.
	 */
	private boolean mergeCache(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
		{
			AudioCacheMap cacheMap = null;
			if (filename != null && filename.length() > 0)
			{
				if (cacheMaps != null)
				{
					cacheMap = cacheMaps.get(filename);
				}
			}
			if (cacheMap != null)
			{
				if (cacheMap != null)
				{
					cacheMap.deleteCallback = deleteCallback;
					cacheMap.statusListener = statusListener;
					// The merge goes into the loaded map, which then replaces the current one, so
					// entries from both files end up under the current file name.
					if (cacheMap != this.cacheMap && this.cacheMap != null)
						cacheMap.merge(this.cacheMap);
					this.cacheMap = cacheMap;
					// Re-registering under currentFile means the next saver run, which looks up by
					// that name, writes the merged content.
					putCacheMap(currentFile, this.cacheMap);
				}
				// The merged file lives in the app's private files directory, the same place
				// getFileStreamPath resolves plain names.
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists())
				{
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public final void onResult(boolean success)
						{
							// the merged file is removed without reporting the result
						}
					});
					fileDeleteTask.execute(path);
				}
				// Marking the file not found keeps loadForMerge from requesting it again after it
				// has been folded in.
				markNotFound(AudioCacheService.this, filename);
				putCacheMap(filename, null);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Attached to every map that becomes current. Each item status change marks the map unsaved,
	 * broadcasts STATUS_CHANGE, and is passed on to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheState newState)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, newState);
			if (listener != null)
				listener.onStatusChanged(fromUri, newState);
		}
	};
	
	/**
	 * Created once and shared by download() and by the progress updates, on the "audio_cache"
	 * channel that onCreate creates on Android O and later. Ongoing plus alert-once keeps repeated
	 * progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Saves whether or not anything changed. Only startSaver's empty-name and in-flight checks
	 * apply.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}
	/**
	 * Given to each map so that file deletions the map performs become DELETED broadcasts, or an
	 * ERROR broadcast carrying the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public final void onDeleted(String fromUri, String path, boolean success)
		{
			if (success)
				broadcastDeleted(fromUri, path);
			else
				broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The selected map. It is package-visible, set to null in onDestroy, and replaced in onCreate
	 * when it is null or AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	private void addPending(String fromUri)
	{
		if (pendingUrls == null)
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		pendingUrls.add(fromUri);
	}
	void broadcastError()
	{
		broadcastError("");
	}
	/**
	 * The file argument goes in the FILE extra. The no-argument overload passes an empty string.
	 */
	void broadcastError(String file)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.kicau25.id.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.solnorel.kicau25.id.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	/**
	 * Starts AudioCacheLoader unless this file is already loading. It records the file as
	 * loadingFile, so only this load's cancel and error results are reported, and clears nextFile
	 * if that load was deferred.
	 */
	void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			boolean isLoading = filename.equals(loadingFile);
			if (!isLoading)
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.solnorel.kicau25.id.extra.FILENAME", filename);
				loadingFile = filename;
				startService(loaderIntent);
				if (filename.equals(nextFile))
					nextFile = "";
			}
		}
	}
	void broadcastLoaded(String filename)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.solnorel.kicau25.id.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}
	void broadcastCancelled(String filename)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.solnorel.kicau25.id.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}
	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent deletedIntent = new Intent();
		deletedIntent.setAction(BROADCAST_DELETED);
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.solnorel.kicau25.id.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(deletedIntent);
	}
	void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent alreadyInCacheIntent = new Intent();
		alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyInCacheIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", fromUri);
		alreadyInCacheIntent.putExtra("com.solnorel.kicau25.id.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(alreadyInCacheIntent);
	}
	/**
	 * The state is sent by its enum name, and the URI travels under FILE rather than FROM_URI.
	 */
	void broadcastStatusChange(String fromUri, CacheItem.CacheState newState)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_STATUS_CHANGE);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.solnorel.kicau25.id.extra.STATUS", newState.name());
		statusIntent.putExtra("com.solnorel.kicau25.id.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(statusIntent);
	}
	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction(BROADCAST_DOWNLOADED);
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.solnorel.kicau25.id.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction(BROADCAST_DOWNLOADING);
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", fromUri);
		downloadingIntent.putExtra("com.solnorel.kicau25.id.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadingIntent);
	}
	/**
	 * Shares the ERROR action with broadcastError. Receivers can tell the two apart by the
	 * ERROR_MESSAGE extra.
	 */
	void broadcastFileError(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.solnorel.kicau25.id.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Safe to call with a null set or a null URI. Both give false.
	 */
	boolean isPending(String fromUri)
	{
		return ((pendingUrls != null) && (fromUri != null) && (pendingUrls.contains(fromUri)));
	}

	private StatusListener listener;

	/**
	 * Each CacheConnection query delegates to cacheMap and falls back to an empty or false result
	 * when the map is null, as it is after onDestroy.
	 */
	@Override
	public String getCachePath(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getPath(fromUri);
		return "";
	}

	@Override
	public boolean isInCache(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.hasFile(fromUri);
		return false;
	}

	@Override
	public boolean isTracked(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.isTracked(fromUri);
		return false;
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	/**
	 * Returns true once caching is enabled and the map holds a file for the URI, even though the
	 * actual deletion runs later in FileDeleteTask. The outcome is reported only by a DELETED or
	 * ERROR broadcast. If the file is already gone from disk, the item is reset at once without
	 * any broadcast. An empty path returns true with nothing changed.
	 */
	@Override
	public boolean deleteCached(final String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			if (CacheSettings.isCacheEnabled())
			{
				if (cacheMap.hasFile(fromUri))
				{
					final String path = cacheMap.getPath(fromUri);
					if (path != null && path.length() > 0)
					{
						if ((new File(path)).exists())
						{
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
							{
								@Override
								public final void onResult(boolean success)
								{
									if (success)
									{
										cacheMap.setFlag(fromUri, false);
										cacheMap.setState(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
									}
									else
										broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
						}
						else
						{
							cacheMap.setFlag(fromUri, false);
							cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends a CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING. The download
	 * count is released later, when the downloader's CANCELLED broadcast reaches
	 * FileDownloaderReceiver.
	 */
	@Override
	public void cancelDownload(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState state = cacheMap.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent download = new Intent("com.solnorel.kicau25.id.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				download.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", fromUri);
				download.putExtra("com.solnorel.kicau25.id.extra.TIMESTAMP", System.currentTimeMillis());
				download.putExtra("com.solnorel.kicau25.id.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(download);
			}
		}
	}

	@Override
	public boolean queueDownload(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * A URI already pending returns true without being counted again. Otherwise the count rises
	 * and foreground starts before any check, so each path that does not start a download calls
	 * releaseDownloadCount. Example: two downloads make the count 2, the first finishing leaves 1
	 * and keeps the notification, and the second brings it to 0, which saves and stops foreground.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
			return true;

		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// Without overwrite, an existing file at the recorded path is reported as already
			// cached and the item is set READY. If the recorded path no longer exists, execution
			// falls through to a fresh download.
			if ((!overwrite) && (cacheMap.hasFile(fromUri)))
			{
				String toPath = cacheMap.getPath(fromUri);
				if ((new File(toPath)).exists())
				{
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					releaseDownloadCount();
					return true;
				}
			}
			// With caching disabled, nothing is queued and the count is released before returning
			// false.
			if (CacheSettings.isCacheEnabled())
			{
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
				(new File(cacheMap.getDirectory())).mkdirs();
				// The path is built and stored first, so the TO_PATH extra reads the value now
				// held by the map.
				String path = cacheMap.buildPath(fromUri);
				cacheMap.setPath(fromUri, path);
				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", fromUri);
				download.putExtra("com.solnorel.kicau25.id.extra.TO_PATH", cacheMap.getPath(fromUri));
				download.putExtra("com.solnorel.kicau25.id.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", autoplay);
				download.putExtra("com.solnorel.kicau25.id.extra.AUDIO_CACHE_FILENAME", currentFile);
				download.putExtra("com.solnorel.kicau25.id.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					download.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", autoplayIntent);
				download.putExtra("com.solnorel.kicau25.id.extra.OVERWRITE", overwrite);
				ArrayList<String> badTypes = new ArrayList<String>();
				badTypes.add("text/html");
				download.putStringArrayListExtra("com.solnorel.kicau25.id.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(download);
				// Marking the URI pending after the service starts is what lets the receivers
				// release this call's count when a result arrives.
				addPending(fromUri);
				return true;
			}
		}
		releaseDownloadCount();
		return false;
	}

	/**
	 * This is the same release step the receivers perform. The clamp at zero keeps extra releases
	 * from leaving a negative count.
	 */
	private void releaseDownloadCount()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	public void setItemFlag(String fromUri, boolean flag)
	{
		if (cacheMap != null)
			cacheMap.setFlag(fromUri, flag);
	}

	public void setItemState(String fromUri, CacheItem.CacheState state)
	{
		if (cacheMap != null)
			cacheMap.setState(fromUri, state);
	}

	/**
	 * Passes the progress value straight to the current map. The map's state and flag are left
	 * unchanged.
	 */
	public void setProgress2(String fromUri, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(fromUri, progress);
	}

	/**
	 * Asks the loader for another file's map with MERGE_AND_DELETE set, unless that file is the
	 * current one or was marked not found. The result reaches mergeCache through
	 * AudioCacheLoaderReceiver.
	 */
	public void loadForMerge(String filename)
	{
		if (filename.length() > 0)
		{
			boolean notFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentFile))
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.solnorel.kicau25.id.extra.FILENAME", filename);
				loaderIntent.putExtra("com.solnorel.kicau25.id.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}
	
	/**
	 * Selecting the same file does nothing. If another file is current, its map is registered and
	 * saved first, and the new file is then selected without merging, so entries stay with the old
	 * file. If no file was chosen yet, the new file is selected with merging, so entries gathered
	 * before any choice move into it.
	 */
	public void changeFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentFile))
				{
					return;
				}
				
				if (currentFile != null && currentFile.length() > 0)
				{
					putCacheMap(currentFile, cacheMap);
					saveCache(currentFile);
				}
				else
				{
					selectCache(filename, true);
					return;
				}
			}
			selectCache(filename, false);
		}
	}
	
	/**
	 * Creates the notification channel on Android O and later, makes sure a real map with the
	 * status listener is current, and registers each receiver once. pendingSaveFile and
	 * loadingFile start as empty strings when their receivers are registered.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null or shared EMPTY map is replaced, so later setState and setPath calls act on a map
		// owned by this service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteCallback);
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter ifilter = new IntentFilter("com.solnorel.kicau25.id.FileDownloader.broadcast.DOWNLOADED");
			ifilter.addAction("com.solnorel.kicau25.id.FileDownloader.broadcast.DOWNLOADING");
			ifilter.addAction("com.solnorel.kicau25.id.FileDownloader.broadcast.PROGRESS");
			ifilter.addAction("com.solnorel.kicau25.id.FileDownloader.broadcast.CANCELLED");
			ifilter.addAction("com.solnorel.kicau25.id.FileDownloader.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, ifilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter ifilter = new IntentFilter("com.solnorel.kicau25.id.AudioCacheSaver.broadcast.SAVED");
			ifilter.addAction("com.solnorel.kicau25.id.AudioCacheSaver.broadcast.CANCELLED");
			ifilter.addAction("com.solnorel.kicau25.id.AudioCacheSaver.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, ifilter);
				pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter ifilter = new IntentFilter("com.solnorel.kicau25.id.AudioCacheLoader.broadcast.LOADED");
			ifilter.addAction("com.solnorel.kicau25.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			ifilter.addAction("com.solnorel.kicau25.id.AudioCacheLoader.broadcast.CANCELLED");
			ifilter.addAction("com.solnorel.kicau25.id.AudioCacheLoader.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, ifilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter ifilter = new IntentFilter("com.solnorel.kicau25.id.AudioCacheUpdater.broadcast.SAVED");
			ifilter.addAction("com.solnorel.kicau25.id.AudioCacheUpdater.broadcast.CANCELLED");
			ifilter.addAction("com.solnorel.kicau25.id.AudioCacheUpdater.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, ifilter);
		}
	}

	/**
	 * Every bind gets a ServiceBinder wrapping this service as its CacheConnection.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<CacheConnection>(this);
	}

	/**
	 * Returning true asks Android to call onRebind on later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Receivers are unregistered first, so no result is handled during teardown. pendingSaveFile
	 * is then empty, so the final saveIfChanged is not blocked by the in-flight check, although
	 * its result goes unheard. Detaching the callbacks stops the map, which may remain in the
	 * static registry, from calling back into this service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START_NOT_STICKY means Android does not restart the service
	 * after killing it unless new start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// starting the service is all that is needed
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFile, for both save and load.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			// With ONLY_IF_CHANGED set, a save runs only when lastChangeTime is newer than
			// lastSaveTime. For example, a change at 500 with a save at 700 skips it.
			if (!intent.getBooleanExtra("com.solnorel.kicau25.id.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra("com.solnorel.kicau25.id.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// not handled here
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra("com.solnorel.kicau25.id.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.solnorel.kicau25.id.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra("com.solnorel.kicau25.id.extra.FROM_URI");
			deleteCached(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
}
