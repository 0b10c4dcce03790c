/*
 * Fetches a stream server's listener stats off the main thread: the stream address is turned into
 * the server's status page, read over HTTP, parsed by ListenerStats.fromHtml and handed to the
 * Listener in onPostExecute. A failure in building the address, connecting, reading or parsing is
 * caught and becomes a null result, which onPostExecute turns into onStatsFailed.
 */
package com.renlavik.radiopetrecere2016;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the listener stats of the Shoutcast server that a live stream comes from, from its
 * status page /7.html.
 */
public class RemoteInfoTask extends TrackInfoTask<String, ListenerStats> {

    public interface Listener {
        void onStatsLoaded(ListenerStats stats);

        void onStatsFailed();
    }

    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Example: "http://host:8000/stream" gives "http://host:8000/7.html". */
    static String statusPage(String location) throws java.net.MalformedURLException {
        // Resolving an absolute path against the stream address keeps its scheme, host and port
        // but drops the stream's own path and query.
        return new URL(new URL(location), "/7.html").toString();
    }

    @Override
    protected ListenerStats doInBackground(String... locations) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPage(locations[0])).openConnection();
            // Shoutcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The connection is disconnected only after the stream has closed, whether the read
            // succeeds or throws.
            try (InputStream in = connection.getInputStream()) {
                return ListenerStats.fromHtml(new String(FileDownloader.readAll(in), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.onStatsLoaded(stats);
        } else {
            listener.onStatsFailed();
        }
    }
}
