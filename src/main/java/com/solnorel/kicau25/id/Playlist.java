package com.solnorel.kicau25.id;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and play modes. id is the playlist path the
 * screen gives its expander; it is also the asset folder of the playlist's bundled tracks.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is the user's next button; TRACK_ENDED is the playback service at the end of a track,
     * which follows the repeat mode.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    public enum ExpandMode {AUTOMATIC}

    /**
     * The track type of an entry that the playlist manager expands: its file is the URL of an M3U
     * playlist whose tracks take its place.
     */
    static final String EXPANDABLE_TYPE = "playlist";

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String category;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The shuffled order of play: every index of items once, drawn when the playlist is built or
     * loaded. The items keep their positions.
     */
    private List<Integer> order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id;
        this.items = items;
    }

    /**
     * True when the track types name an entry that the playlist manager must expand.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(trackFilesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (EXPANDABLE_TYPE.equalsIgnoreCase(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the screens compare their playlist with the service's. The comparisons keep
     * no state, so there is nothing to prepare.
     */
    public static void sync() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index on in the order of play: the list's order, or the shuffled order
     * while shuffleMode is SHUFFLE. At the end of a track ONE_TRACK stays on the track, and the
     * last track of the order moves to no track (-1) unless ALL_TRACKS wraps to the first. The
     * user's next always wraps.
     */
    public synchronized void next(AdvanceReason reason) {
        int position = positionOf(currentIndex);
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        } else if (position + 1 < items.size()) {
            currentIndex = trackAt(Math.max(position + 1, 0));
        } else {
            currentIndex = reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS ? -1 : trackAt(0);
        }
    }

    /**
     * Moves the current index back in the order of play, from the first track to the last.
     */
    public synchronized void previous() {
        int position = positionOf(currentIndex);
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            currentIndex = trackAt(position > 0 && position <= items.size() ? position - 1 : items.size() - 1);
        }
    }

    /**
     * Draws a new random order of play that starts at the current track. The tracks keep their
     * positions, so the current track stays current.
     */
    public synchronized void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int positionOf(int index) {
        return isShuffled() ? order.indexOf(index) : index;
    }

    private synchronized int trackAt(int position) {
        return isShuffled() ? order.get(position) : position;
    }

    /**
     * True when both play the same tracks in the same order.
     */
    public synchronized boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(trackAt(i)).isSameAs(other.getItem(other.trackAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same logical playlist, whatever instance, track order or current track.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist. A screen gives it its playlist path and, for a playlist with nothing to
     * expand, its track arrays; the playlist manager gives it the id and title of the playlist it
     * expands and expands the track arrays on its worker thread.
     */
    public static class PlaylistExpander {
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String image;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds one track per index of the four parallel arrays. No network: entries to expand
         * are left to the playlist manager.
         */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(trackTypesArrayId);
            for (int i = 0; i < files.length; i++) {
                if (!EXPANDABLE_TYPE.equalsIgnoreCase(types[i])) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i], files[i])));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays; an entry of the expandable type is
         * replaced by the tracks of the M3U playlist at its URL. An entry that cannot be fetched
         * adds nothing. Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (EXPANDABLE_TYPE.equalsIgnoreCase(trackTypes[i])) {
                        try {
                            items.addAll(readM3u(files[i]));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(trackTypes[i], files[i])));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * "#EXTINF:seconds,title" names the next entry; -1 seconds marks a live stream. Entries
         * are resolved against the playlist's URL.
         */
        private List<AudioItem> readM3u(String url) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String trackTitle = null;
                boolean live = false;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = seconds.trim().startsWith("-");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        tracks.add(new AudioItem(uri, trackTitle != null ? trackTitle : line, "", live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, title, new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files, with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that does not parse
         * leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            InputStream in;
            try {
                in = context.openFileInput(fileName);
            } catch (IOException e) {
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            String text;
            try {
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist)).toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.SAVED;
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            synchronized (playlist) {
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("image", playlist.image).put("currentIndex", playlist.currentIndex)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", items);
            }
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                items.add(audioItem);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.image = json.optString("image", null);
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffle();
            return playlist;
        }
    }
}
