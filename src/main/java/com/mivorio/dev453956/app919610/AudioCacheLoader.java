/*
 * Runs on the IntentService worker thread, one request at a time. Each request fills a fresh
 * AudioCacheMap from the file named in FILENAME, with a cancel signal that onDestroy can toggle
 * from the main thread. Only a load that finished and was not cancelled is handed to
 * AudioCacheService. Every request, valid or not, ends in exactly one broadcast that carries the
 * request's extras.
 */
package com.mivorio.dev453956.app919610;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into a new map, publishes it with AudioCacheService.registerCache
 * and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app919610.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.mivorio.dev453956.app919610.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev453956.app919610.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app919610.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app919610.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcaster;
    /**
     * This is volatile because onHandleIntent sets and clears it on the worker thread while
     * onDestroy reads it on the main thread.
     */
    private volatile Toggleable cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a load still running on the worker thread see the cancellation.
        Toggleable signal = cancelSignal;
        // The field is read once into a local, because the worker can clear it between a check and
        // the call.
        if (signal != null) {
            signal.toggle();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default result. A missing or empty filename, and any IOException other than
        // FileNotFoundException, end in this broadcast.
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap();
            Toggleable signal = new CancelSignalImpl();
            cancelSignal = signal;
            try {
                cache.load(this, filename, signal);
                // An active signal is treated as a cancel. In that case the loaded map is dropped
                // and never registered.
                if (signal.isActive()) {
                    result = BROADCAST_CANCELLED;
                } else {
                    // The service fetches the map by its name when LOADED arrives.
                    AudioCacheService.registerCache(filename, cache);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException ex) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // The field is cleared once the load is over, so a later onDestroy does not toggle a
            // signal that nothing reads any more.
            cancelSignal = null;
        }
        Intent newIntent = new Intent(result);
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category on an
        // intent has to be in the filter.
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, are copied so that receivers can tell which
        // request the result belongs to.
        newIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(newIntent);
    }
}
