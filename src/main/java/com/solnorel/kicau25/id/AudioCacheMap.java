package com.solnorel.kicau25.id;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, kept in a map file in the app's private files dir. Thread-safe: the
 * services and the screens' sync tasks use it from their own threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads a map file written by save. FileNotFoundException tells that there is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(item.uri, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown state in " + filename, e);
        } finally {
            in.close();
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.uri);
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Adds the item if it is missing, then tells the status listener.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setFlag(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    /**
     * Whether the item is flagged as downloaded, whatever its path.
     */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * The path of a tracked URI's file. Any other key is taken as a file name (an item's fileName):
     * an absolute one is returned as it is, a bare one is placed in the download directory.
     */
    public synchronized String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
    }

    /**
     * Where the audio is downloaded to: the app's own folder on external storage, which is also
     * what getExternalFilesDir gives, so no Context is needed.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solnorel.kicau25.id/files/audio_cache").getPath();
    }

    /**
     * A file in the download directory named after the URI's last segment, prefixed with the URI's
     * hash so that equal names from different URIs stay apart.
     */
    public String buildPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the other map's items; where both hold a URI, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }
}
