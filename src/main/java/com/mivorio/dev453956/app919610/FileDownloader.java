/*
 * Queue-based download service. Each request opens an HTTP connection, checks the status and
 * content type, streams the body into a ".part" file beside the target, and renames that file when
 * the download completes. Cancels bypass the queue through onStartCommand and go into a shared map
 * of per-URI times, which the worker thread polls between reads. Every outcome is sent as a local
 * broadcast carrying all of the request's extras plus any progress or error fields, so receivers
 * can match it to its request.
 */
package com.mivorio.dev453956.app919610;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, broadcasting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. Action CANCEL stops the
 * requests for its URI made before it, and their partial files are deleted.
 */
public class FileDownloader extends IntentService {
    /**
     * This is the only action handled specially; an intent with any other action is treated as a
     * download request.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev453956.app919610.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app919610.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev453956.app919610.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev453956.app919610.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev453956.app919610.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev453956.app919610.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev453956.app919610.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev453956.app919610.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app919610.extra.ERROR_MESSAGE";

    // Time of the last cancel for each URI.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the running
     * download at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without TIMESTAMP is dated now, so it stops every request for that URI
                // made up to this moment. A later cancel overwrites an earlier one. The map is
                // written here on the main thread while the worker reads it, which is why it is a
                // concurrent map.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The intent is passed on in both cases, so a CANCEL is also queued and later skipped by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is handled in onStartCommand
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as made at time 0, so any cancel ever recorded for
        // its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // The file is written beside its target and renamed when complete, because a file at
        // TO_PATH counts as downloaded.
        File partFile = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // For example a 404 reaches the catch below and is broadcast as ERROR with the
                // message "404 Not Found".
                if (connection.getResponseCode() >= 400) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // An error page or a captive portal's login page is no audio.
                String type = connection.getContentType();
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && unacceptableTypes != null) {
                    for (String unacceptable : unacceptableTypes) {
                        // This is a prefix match, so "text/html" also rejects "text/html;
                        // charset=utf-8".
                        if (type.startsWith(unacceptable)) {
                            throw new IOException(getString(R.string.download_unacceptable_type, type));
                        }
                    }
                }
                // getContentLength returns -1 when the length is unknown; the clamp turns that
                // into a TOTAL_BYTES of 0.
                long total = Math.max(connection.getContentLength(), 0);
                // DOWNLOADING is sent only after the status and type checks pass, so a rejected
                // response produces ERROR without a DOWNLOADING first.
                send(BROADCAST_DOWNLOADING, intent);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long lastProgress = 0;
                    int n;
                    // The cancel check runs before each read, so a cancel takes effect after at
                    // most one more 8 KB chunk or one blocking read.
                    while (!isCancelled(fromUri, timestamp) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // At most two progress broadcasts a second, as each rebuilds a notification.
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always broadcasts; for
                        // example, reads finishing 0, 300 and 600 ms after the first give
                        // broadcasts for the first and the third.
                        if (now - lastProgress >= 500) {
                            lastProgress = now;
                            Intent progress = new Intent(BROADCAST_PROGRESS);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            send(progress, intent);
                        }
                    }
                } finally {
                    // Closing the output writes out the partial file before it is renamed or
                    // deleted below.
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Checked again because the loop ends both at end of stream and on a cancel; a cancel
            // recorded after the last read still discards the complete file.
            if (isCancelled(fromUri, timestamp)) {
                partFile.delete();
                send(BROADCAST_CANCELLED, intent);
            } else if (partFile.renameTo(new File(toPath))) {
                send(BROADCAST_DOWNLOADED, intent);
            } else {
                // A failed rename becomes an ERROR through the catch, which also deletes the part
                // file.
                throw new IOException(getString(R.string.unable_to_save_download, toPath));
            }
        } catch (IOException ex) {
            // Network, HTTP status, content type, malformed URL and file errors all arrive here;
            // deleting the part file leaves no partial data behind.
            partFile.delete();
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, ex.getMessage());
            send(error, intent);
        }
    }

    // A cancel counts for the requests made before it.
    private boolean isCancelled(String fromUri, long timestamp) {
        // A cancel recorded in the same millisecond as the request also counts; for example a
        // request at 1000 is stopped by a cancel at 1000, while a request at 1001 runs.
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(String action, Intent request) {
        send(new Intent(action), request);
    }

    private void send(Intent info, Intent request) {
        info.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied into every broadcast, so receivers get FROM_URI and
        // TO_PATH alongside any progress or error fields.
        info.putExtras(request.getExtras());
        broadcaster.sendBroadcast(info);
    }
}
