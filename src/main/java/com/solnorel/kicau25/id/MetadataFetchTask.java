package com.solnorel.kicau25.id;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from its SHOUTcast server's 7.html page. Executed with
 * the stream's URL. On failure the callback gets onError(that URL, code) and then
 * onShoutcastInfo(ShoutcastInfo.empty()), so the screen's dialog always closes.
 */
public final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * Told the outcome once per run that is not cancelled.
     */
    public interface ItemCallback {
        /**
         * May run on any thread.
         */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * @param html the URL the task was executed with
         * @param code NOT_FOUND or PARSE_ERROR
         */
        default void onError(String html, int code) {
        }
    }

    /**
     * The page could not be fetched.
     */
    static final int NOT_FOUND = -1;
    /**
     * The page does not hold the seven statistics fields.
     */
    static final int PARSE_ERROR = -3;

    private final ItemCallback callback;
    private String url;
    private int error;

    public MetadataFetchTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            page = null;
        }
        if (page == null) {
            error = NOT_FOUND;
            return null;
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
        // the song title may itself hold commas
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6]);
        } catch (RuntimeException e) {
            error = PARSE_ERROR;
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    /**
     * @return the page, or null when the server does not answer it with 200
     */
    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // without a browser's User-Agent many servers send the audio stream instead
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        callback.onShoutcastInfo(info);
    }
}
