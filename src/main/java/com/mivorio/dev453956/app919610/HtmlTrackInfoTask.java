/*
 * Builds a status-page address from a stream URL, downloads that page in the background and parses
 * its comma-separated figures into a ListenerStats. The genre is read from a response header. A
 * failure is stored as one of three negative codes in a field. When the task completes, the
 * listener gets onError first if a code is set, then the stats, which are the shared empty
 * instance after any failure.
 */
package com.mivorio.dev453956.app919610;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a stream's server, SHOUTcast's one-line /7.html:
 * "current,status,peak,max,unique,bitrate,song title" inside an HTML body.
 */
final class HtmlTrackInfoTask extends BaseInfoTask<String, ListenerStats> {
    /**
     * Both calls come on the main thread. After an error, onError comes first, then
     * onStatsLoaded with ListenerStats.empty().
     */
    interface Listener {
        void onStatsLoaded(ListenerStats stats);

        void onError(String url, int errorCode);
    }

    // The same callback under the name Radio253425's own HtmlInfoCallback implements.
    interface OnTrackInfoListener {
        void onTrackInfoFound(ListenerStats stats);
    }

    // The server cannot be reached.
    static final int ERROR_UNREACHABLE = -1;
    // The server answers with an HTTP error, perhaps for a while only.
    static final int ERROR_HTTP = -2;
    // The page is not in the one-line form.
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private final Listener listener;
    private String streamUrl;
    /**
     * 0 means no error. It is written in doInBackground, read in onPostExecute and never reset, so
     * one instance serves one run.
     */
    private int errorCode;

    HtmlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return ListenerStats.empty();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
                reader.close();
                // Tags are stripped and the text is split into at most 7 fields, so commas in the
                // song title stay together: "<body>12,1,40,500,30,128,A, B</body>" gives 12
                // listeners, status 1 and title "A, B".
                String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
                ListenerStats stats = new ListenerStats();
                stats.currentListeners = Integer.parseInt(fields[0].trim());
                stats.online = Integer.parseInt(fields[1].trim());
                stats.peakListeners = Integer.parseInt(fields[2].trim());
                stats.maxListeners = Integer.parseInt(fields[3].trim());
                stats.uniqueListeners = Integer.parseInt(fields[4].trim());
                stats.bitrate = Integer.parseInt(fields[5].trim());
                // The genre comes from the icy-genre response header, not from the page; a missing
                // header becomes an empty string.
                String genre = connection.getHeaderField("icy-genre");
                stats.genre = genre != null ? genre : "";
                return stats;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers malformed URLs, connect or read timeouts after 15 s, and read failures.
            errorCode = ERROR_UNREACHABLE;
        } catch (RuntimeException e) {
            // A missing field or one that is not a number.
            errorCode = ERROR_NOT_A_STATUS_PAGE;
        }
        return ListenerStats.empty();
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // onStatsLoaded runs in every case, so a listener receives the empty stats after each
        // error.
        if (errorCode != 0) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onStatsLoaded(stats);
    }
}
