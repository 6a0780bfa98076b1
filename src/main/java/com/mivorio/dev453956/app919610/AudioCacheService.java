/*
 * Runs an Android service that keeps a map from remote audio URIs to locally cached files and
 * hands the real work to four other services: FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater. It learns their results from local broadcasts and turns them into item
 * states and its own broadcasts. Each download request holds the service in the foreground and
 * raises activeDownloads; downloader results lower the count through finishDownload, which saves
 * changed data and leaves the foreground once the count reaches zero. Named cache maps are kept in
 * a static registry, and switching names saves the old map and then reuses or loads the new one.
 * The lastChange and lastSaved timestamps decide whether a save is needed, while savingName and
 * loadingName stop a second saver or loader being started for a name that is already in progress.
 */
package com.mivorio.dev453956.app919610;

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
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLookup {

    /**
     * Actions this service accepts in onStartCommand; requestSave builds the save action itself.
     */
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev453956.app919610.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev453956.app919610.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev453956.app919610.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev453956.app919610.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev453956.app919610.AudioCache.action.DELETE";
    private static final String ACTION_START = "com.mivorio.dev453956.app919610.AudioCache.action.START";

    /**
     * Actions of the local broadcasts this service sends to the rest of the app.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev453956.app919610.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app919610.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app919610.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev453956.app919610.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = "com.mivorio.dev453956.app919610.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev453956.app919610.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app919610.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app919610.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_SAVED = "com.mivorio.dev453956.app919610.AudioCache.broadcast.SAVED";

    /**
     * Actions sent to the updater and the downloader when this service starts them.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev453956.app919610.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev453956.app919610.FileDownloader.action.CANCEL";

    /**
     * Broadcasts from FileDownloader, handled by FileDownloaderReceiver.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev453956.app919610.FileDownloader.broadcast.ERROR";

    /**
     * Broadcasts from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev453956.app919610.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev453956.app919610.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev453956.app919610.AudioCacheSaver.broadcast.ERROR";

    /**
     * Broadcasts from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev453956.app919610.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev453956.app919610.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev453956.app919610.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev453956.app919610.AudioCacheLoader.broadcast.ERROR";

    /**
     * Broadcasts from AudioCacheUpdater, handled by AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_BROADCAST_SAVED = "com.mivorio.dev453956.app919610.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.mivorio.dev453956.app919610.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.mivorio.dev453956.app919610.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Extra keys shared by every intent this service sends or reads; the helper services must use
     * the same keys.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app919610.extra.FILENAME";
    private static final String EXTRA_FILE = "com.mivorio.dev453956.app919610.extra.FILE";
    private static final String EXTRA_STATUS = "com.mivorio.dev453956.app919610.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app919610.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app919610.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev453956.app919610.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev453956.app919610.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev453956.app919610.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev453956.app919610.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev453956.app919610.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev453956.app919610.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev453956.app919610.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev453956.app919610.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev453956.app919610.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev453956.app919610.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev453956.app919610.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev453956.app919610.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev453956.app919610.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev453956.app919610.extra.TOTAL_BYTES";

    /**
     * Static registry of named cache maps, created lazily by registerCache. It outlives any one
     * service instance, and getCache returns null until the first registration.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * An empty name means no named cache is selected yet; switchCache then adopts the requested
     * name and merges the map in use into it.
     */
    private String currentName = "";
    /**
     * Name of a load that waits for the running save; each saver result starts its loader and
     * clears it.
     */
    private String pendingName = "";
    /**
     * Name of the load in flight, or empty when none. startLoader will not start a second load for
     * the same name.
     */
    private String loadingName;
    private String savingName;
    /**
     * lastChange and lastSaved are wall-clock milliseconds, and the cache counts as unsaved while
     * lastChange > lastSaved; lastSaved is when the last confirmed save started. For example, a
     * change at 1000 and a save started at 1200 need no save once it is confirmed, but a later
     * change at 1500 does.
     */
    private long lastChange;
    private long lastSaved;

    /**
     * Local (in-process) broadcast manager used for every send and registration in this class.
     */
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates change the same builder and the same
     * notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Created and registered in onCreate, and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional callback told about each status change after the broadcast; null means none.
     */
    private CacheLoadListener loadListener;

    /**
     * URIs handed to FileDownloader whose result has not been seen yet. The field is null whenever
     * the set would be empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of download() calls not yet matched by finishDownload; the service stays in the
     * foreground while it is above zero.
     */
    private int activeDownloads;

    /**
     * When a bound instance is at hand the save runs directly, otherwise the service is started
     * with a save-only-if-changed request. A freshly created instance has lastChange and lastSaved
     * both at zero, so such a request saves nothing. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService cacheService) {
        if (context != null) {
            if (cacheService != null) {
                // Do it locally
                cacheService.saveIfChanged();
            }
            else {
                // The application context is used so the intent does not hold on to the caller's
                // context.
                Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }

    /**
     * Each bind hands out a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // notificationBuilder uses, and the channel is set low-importance and silent, with no
        // badge or lock-screen content.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Downloads go to the app's own external folder, which needs no permission from API 19.
        AudioCacheMap.directory = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);

        // Makes sure the service works on a map of its own rather than the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // With this listener attached, every status change stamps lastChange and is broadcast.
        cache.statusListener = statusChangeListener;

        // The null checks on each receiver keep a second onCreate on the same instance from
        // registering it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // An empty savingName means no save is running, so the first startSaver is never
                // skipped.
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // An empty loadingName means no load is running, so the first startLoader is never
                // skipped.
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not restart the
     * service after killing it unless new intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do for this action
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) {
                name = currentName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(name);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) {
                name = currentName;
            }
            startLoader(name);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteDownload(fromUri);
        }
        // Requests are handled synchronously here, and the helper services carry the long work.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered before the final save, so this instance never sees that save's
     * result. The listeners are then cleared because the map can still be held in the static
     * registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A plain download: no overwrite and no autoplay intent, though autoplay is still passed on to
     * the downloader.
     */
    public final boolean startDownload(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already cached, or handed to FileDownloader;
     * returns false when there is no cache, the URI is empty, or storage is unavailable. Each path
     * past the pending check raises activeDownloads. The cached and failure paths balance it at
     * once through finishDownload, and the hand-off path is balanced later by the receivers.
     * Example: two downloads make the count 2; the first result brings it to 1 and the
     * notification stays, while the second brings it to 0, which saves and leaves the foreground.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        Notification preliminaryNotification = notificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // Foreground starts before any early return, with empty text until the first progress
        // broadcast fills it in.
        startForeground(R.id.audio_download_notification, preliminaryNotification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // An item marked downloaded whose file has gone missing falls through and is
            // downloaded again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                File destFile = new File(toPath);
                if (destFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcaster.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
            // Setting QUEUED goes through the status listener, which stamps lastChange and
            // broadcasts the new state.
            if (CachePolicy.isStorageAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The downloader writes into this directory, so it is created first; the result of
                // mkdirs is not checked.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // The file name is stored before the intent is built, so getFilePath below already
                // returns the new destination.
                String name = cache.createFileName(fromUri);
                cache.setFileName(fromUri, name);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader echoes this cache name back. FileDownloaderReceiver compares it
                // with currentName to tell results for the current map from results for another
                // named cache.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // Marked after the hand-off; the receivers use this entry to decide whether a
                // result should call finishDownload.
                markPending(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Falls back to NONE when the service has no map, for example after onDestroy.
     */
    @Override
    public final CacheItem.CacheState getItem(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Falls back to -1 when there is no map.
     */
    @Override
    public final int getIndex(String fromUri) {
        if (cache != null) {
            return cache.getIndex(fromUri);
        }
        return -1;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and the state is left alone here. It becomes
     * CANCELLED, and the foreground count is released, when the downloader's cancelled broadcast
     * arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);

                startService(intent);
            }
        }
    }

    /**
     * Returns false only when there is no map, the URI is empty, storage is unavailable, or the
     * item is not marked downloaded; otherwise it returns true, even when the stored path is
     * empty. An existing file is removed on a FileDeleteTask. Its callback resets the entry and
     * broadcasts only on success; a failure leaves the item marked downloaded and sends an error
     * message.
     */
    public final boolean deleteDownload(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isStorageAvailable()) {
            if (this.cache.isDownloaded(fromUri)) {
                final String path = this.cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    final File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    sendDeletedBroadcast(fromUri, path);
                                } else {
                                    sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // Returns before the delete has finished, so callers learn the outcome
                        // only from the deleted or error broadcast.
                        deleteTask.execute(path);
                        return true;
                    }
                    else {
                        // The file is already gone, only the cache entry is reset
                        this.cache.setDownloaded(fromUri, false);
                        // No deleted broadcast is sent in this branch, only the status change from
                        // setStatus.
                        this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each of these lookups returns false, an empty path or an empty item when the map is null.
     */
    public final boolean hasItem(String fromUri) {
        boolean hasItem = false;
        if (this.cache != null) {
            hasItem = this.cache.hasItem(fromUri);
        }
        return hasItem;
    }

    public final boolean isDownloaded(String fromUri) {
        boolean isDownloaded = false;
        if (this.cache != null) {
            isDownloaded = this.cache.isDownloaded(fromUri);
        }
        return isDownloaded;
    }

    public final String getFilePath(String fromUri) {
        String filePath = "";
        if (this.cache != null) {
            filePath = this.cache.getFilePath(fromUri);
        }
        return filePath;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (this.cache != null) {
            return this.cache.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Starts a loader in merge-and-delete mode for another stored cache. Nothing happens when the
     * name is the current one, or when an earlier load marked it not found under the "notfound_"
     * preference key. The loaded result is applied by mergeCache from the loader receiver, and the
     * name must not be null.
     */
    public final void requestMerge(String name) {
        if (name.length() > 0) {
            boolean notFound = false;
            if (name != null && name.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + name, false);
                }
            }
            if (!notFound && !name.equals(currentName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, name);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * The same name does nothing. With no current name, the existing map for the new name (if any)
     * takes in the entries of the map in use. Otherwise the old map is registered and saved under
     * its own name, and the new one is selected without merging. Example: switching from "a" to
     * "b" starts a saver for "a", then uses the registered map for "b" or starts loading it.
     */
    public final void switchCache(String name) {
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(currentName)) {
                    return;
                }
                else if (currentName == null || currentName.length() <= 0) {
                    selectCache(name, true);
                    return;
                }
                registerCache(currentName, cache);
                saveCache(currentName);
            }
            selectCache(name, false);
        }
    }

    /**
     * A generic error with an empty file and no message, used when loads, saves or downloads fail
     * without details.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error carrying the URI and a message, used for failed deletions.
     */
    final void sendErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Static so it works without a service instance. Empty names are ignored, and passing a null
     * map removes the entry.
     */
    public static void registerCache(String name, AudioCacheMap audioCache) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCache != null) {
                    cacheMaps.put(name, audioCache);
                }
                else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. Example:
     * "dir/sub/a.mp3" gives "a.mp3", a bare "a.mp3" is returned unchanged, and null gives "".
     */
    private String fileName(String path) {
        if (path == null) return "";
        String name = path;
        int slashPos = name.lastIndexOf('/');
        if (slashPos < 0) slashPos = name.lastIndexOf('\\');
        if (slashPos >= 0) {
            name = name.substring(slashPos + 1);
        }
        return name;
    }


    /**
     * Used for downloads that finished for a cache other than the current one. The downloader's
     * extras (autoplay among them) are copied first, then the cache name, key and path override
     * them. An empty argument sends nothing. On API 26 and up, startForegroundService requires the
     * updater to call startForeground soon after it starts.
     */
    private void startCacheUpdate(String audioName, String key, String path, Intent downloaderIntent) {
        if (audioName == null || audioName.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent intent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloaderIntent != null) {
            intent.putExtras(downloaderIntent.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioName);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATH, path);

        ContextCompat.startForegroundService(this, intent);
    }


    /**
     * Writes the flag that requestMerge checks, so a cache that failed to load is not asked for
     * again. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A request for the name already loading is dropped. loadingName is set before the loader
     * starts so its result can be matched, and a pending load for this name is cleared because it
     * is now running.
     */
    final void startLoader(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, name);
            loadingName = name;
            startService(intent);
            if (name.equals(pendingName)) {
                pendingName = "";
            }
        }
    }

    /**
     * The map is registered under the name first, so getCache(name) returns it while the save
     * runs. A second request for a name already saving is dropped, even if changes were made since
     * the first started.
     */
    private void startSaver(String name, AudioCacheMap audioCache) {
        if (name != null && name.length() > 0 && audioCache != null &&
                !name.equals(savingName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, audioCache);
            intent.putExtra(EXTRA_FILENAME, name);
            // The saver echoes this back, so changes made while it runs stay unsaved.
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            savingName = name;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered, an empty one is created, registered and filled by a load, and the
     * loader receiver calls back here once the load ends. With a registered map, that map is
     * adopted; when makeCopy is set, the entries of the map in use are merged into it first.
     * currentName always ends up as the new name.
     */
    private void selectCache(String name, boolean makeCopy) {
        AudioCacheMap existingCache = getCache(name);
        if (existingCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusChangeListener;
            registerCache(name, cache);
            startLoader(name);
        }
        else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusChangeListener;
            if (makeCopy && cache != null && existingCache != cache) {
                // Migrate downloads
                existingCache.merge(cache);
            }
            cache = existingCache;
        }
        currentName = name;
    }

    /**
     * Changes count as unsaved until a confirmed save whose start time is after them.
     */
    private boolean hasChanged() {
        return lastChange > lastSaved;
    }

    /**
     * Saves under currentName, so nothing happens while no name is selected. lastSaved moves only
     * when the saver confirms.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentName, cache);
        }
    }

    /**
     * Always saves the map in use, even under a different name; switchCache relies on this to
     * write the old map before switching.
     */
    private void saveCache(String name) {
        if (cache != null) {
            startSaver(name, cache);
        }
    }

    /**
     * Runs after a merge-and-delete load. It returns false for an empty name, the current name, or
     * a name with no registered map. Otherwise the current map is merged into the loaded one,
     * which then becomes the current map under currentName. The other name's private file is
     * deleted, the name is marked not found and it is dropped from the registry. Example: with
     * "main" current and "old" merged, the "old" map takes "main"'s entries and becomes "main".
     */
    private boolean mergeCache(String name) {
        AudioCacheMap fromCache;
        if (name != null && name.length() > 0 && !name.equals(currentName)) {
            fromCache = getCache(name);
            if (fromCache != null) {
                if (fromCache != null) {
                    fromCache.deleteListener = deleteListener;
                    fromCache.statusListener = statusChangeListener;
                    if (fromCache != cache) {
                        // Migrate downloads
                        if (cache != null) fromCache.merge(cache);
                    }
                    cache = fromCache;
                    registerCache(currentName, cache);
                }
                File filePath = getFileStreamPath(name);
                String path = filePath.getAbsolutePath();
                if (filePath.exists()) {
                    // The outcome of deleting the merged file is ignored.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {

                        }
                    });
                    deleteTask.execute(path);
                }
                markNotFound(this, name);
                if (name != null && name.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(name);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The channel id matches the one created in onCreate. Ongoing keeps the user from dismissing
     * it during downloads, and only-alert-once keeps frequent progress updates silent.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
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
     * Returns null when the name is empty, the registry does not exist yet, or the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * Turns the map's per-file delete results into a deleted broadcast or a localized error
     * message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                sendDeletedBroadcast(fromUri, toPath);
            } else {
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map in use. It is created when the instance is built and set to null in onDestroy, after
     * which the accessors return their defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setIndex(String uri, int index) {
        if (cache != null) {
            cache.setIndex(uri, index);
        }
    }

    public final void setIndexAndStatus(String uri, int index, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setIndexAndStatus(uri, index, status);
        }
    }

    /**
     * Every status change stamps lastChange, so the cache counts as unsaved. The change is
     * broadcast with the state's enum name and the item passed as the file extra, then forwarded
     * to loadListener.
     */
    private CacheLookup.CacheLoadListener statusChangeListener = new CacheLookup.CacheLoadListener() {
        @Override
        public void onItemLoaded(String name, CacheItem.CacheState status) {
            lastChange = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, name);
            broadcaster.sendBroadcast(intent);
            if (loadListener != null) {
                loadListener.onItemLoaded(name, status);
            }
        }
    };

    /**
     * Handles results from the updater, which applies downloads to caches that are not current. On
     * success the autoplay intent is fired and a downloaded broadcast is sent. On any result, a
     * pending key is removed and its foreground count released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(intentAction)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent simply means no playback starts.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Nothing
                            }
                        }
                    }

                    // Keys started by this instance release their foreground count; keys that were
                    // not pending only get the broadcast.
                    if (isPending(key)) {
                        removePending(key);
                        sendDownloadedBroadcast(key, path);
                        finishDownload();
                    } else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(intentAction)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(intentAction)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A merge-and-delete load is applied through mergeCache. A normal load
     * is installed only if its name is still current, so results for a cache switched away from
     * are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(intentAction)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeCache(name)) {
                            // Stamping lastChange makes the next save write the merged map.
                            lastChange = System.currentTimeMillis();
                            sendLoadedBroadcast(name);
                        }
                    }
                    else {
                        if (name.equals(currentName)) {
                            // The map already in use is merged into the loaded one, so changes
                            // made during the load are kept.
                            selectCache(name, true);
                            if (name.equals(pendingName)) {
                                pendingName = "";
                            }
                            lastChange = System.currentTimeMillis();
                            sendLoadedBroadcast(name);
                            loadingName = "";
                        }
                    }
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(intentAction)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellations and errors are reported only for the load this instance is waiting
                // for.
                if (name != null && name.equals(loadingName)) {
                    sendCancelledBroadcast(name);
                    loadingName = "";
                }
            }
            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(intentAction)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A merge source with no file is remembered so requestMerge skips it next
                    // time.
                    markNotFound(AudioCacheService.this, name);
                }
                else {
                    if (name != null && name.equals(loadingName)) {
                        sendErrorBroadcast();
                        loadingName = "";
                    }
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(intentAction)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (name != null && name.equals(loadingName)) {
                        sendErrorBroadcast();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results; only the save this instance started counts. After any result, a load
     * waiting for the save is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(intentAction)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingName)) {
                    // Takes the start time the saver echoes back, keeping lastSaved if the extra
                    // is missing, so changes during the save stay unsaved.
                    lastSaved = intent.getLongExtra(EXTRA_TIMESTAMP, lastSaved);
                    Intent info = new Intent();
                    info.setAction(BROADCAST_SAVED);
                    info.addCategory(Intent.CATEGORY_DEFAULT);
                    info.putExtra(EXTRA_FILENAME, name);
                    broadcaster.sendBroadcast(info);
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(intentAction)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingName)) {
                    sendCancelledBroadcast(name);
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(intentAction)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingName)) {
                    sendErrorBroadcast();
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. isCurrent is true when the download was started under the
     * current cache name. Each event updates the map in use when isCurrent is true or when that
     * map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean isCurrent = false;
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (audioCacheFilename != null && audioCacheFilename.equals(currentName)) {
                isCurrent = true;
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking again is harmless because the set ignores duplicates, and it
                        // tracks downloads this instance did not start itself.
                        markPending(fromUri);
                        Intent info = new Intent();
                        info.setAction(BROADCAST_DOWNLOADING);
                        info.addCategory(Intent.CATEGORY_DEFAULT);
                        info.putExtra(EXTRA_FROM_URI, fromUri);
                        info.putExtra(EXTRA_TO_PATH, toPath);
                        broadcaster.sendBroadcast(info);
                    }
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        boolean shouldFinishDownload = false;
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Nothing
                                }
                            }
                        }
                        // Only downloads this instance counted release a foreground slot;
                        // finishDownload also clamps the count at zero.
                        if (isCurrent || isPending(fromUri)) {
                            shouldFinishDownload = true;
                        }
                        removePending(fromUri);
                        sendDownloadedBroadcast(fromUri, toPath);
                        if (shouldFinishDownload) {
                            finishDownload();
                        }
                    }
                    // Results for another named cache always go to the updater, whether or not the
                    // map in use also held the URI.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startCacheUpdate(audioCacheFilename, fromUri, path, intent);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // The notification shows only the file name. Example: total 1,000,000
                            // bytes with 250,000 received fills a quarter of the bar.
                            toPath = fileName(toPath);
                        }
                        Notification progressNotification = notificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Cancelled and failed downloads keep their final state in the map but
                        // release the pending entry and the foreground count.
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // The downloader's message is passed on when present; otherwise the
                        // generic error broadcast is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent infoMessage = new Intent();
                            infoMessage.setAction(BROADCAST_ERROR);
                            infoMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            infoMessage.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            infoMessage.putExtra(EXTRA_FILE, fromUri);
                            broadcaster.sendBroadcast(infoMessage);
                        } else {
                            sendErrorBroadcast();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }
    /**
     * Adding the same URI twice leaves one entry, so a URI is released at most once.
     */
    private void markPending(String downloadUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(downloadUri);
    }

    /**
     * The set is dropped when it empties, which isPending handles by treating null as empty.
     */
    private void removePending(String downloadUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(downloadUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    final boolean isPending(String downloadUri) {
        return pendingDownloads != null && downloadUri != null
                && pendingDownloads.contains(downloadUri);
    }

    /**
     * The count is clamped so extra calls never drive it below zero. At zero, changed data is
     * saved and the foreground notification is removed.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
}
