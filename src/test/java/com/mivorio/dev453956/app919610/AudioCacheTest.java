/*
 * Robolectric tests for the audio cache service and its helpers. They cover downloads through
 * FileDownloader against a local HTTP server, deletion, and the saver, loader and updater services
 * that write and read cache maps. Each test drives the services by hand: it calls the service,
 * takes the intents it started from the application shadow, builds the matching IntentService and
 * runs handleIntent, then idles the main looper to deliver callbacks. A local broadcast receiver
 * records every broadcast so that broadcast() can look one up by action.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app919610.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's action and extra names. The tests and broadcast() prepend it to short
     * names such as "extra.FILENAME".
     */
    private static final String APP = "com.mivorio.dev453956.app919610.";
    /**
     * This must match the port setUp starts the server on, since download links are built from it.
     */
    private static final String SERVER = "http://127.0.0.1:8089/";
    /**
     * Eight distinct bytes, so assertArrayEquals catches a truncated or reordered download.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as broadcasts arrive. Each test instance has its own list, so
     * lookups see only that test's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        // Mounted storage lets downloads start; the foreground test later sets it unmounted so
        // that startDownload returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // File deletes run at once; their callbacks still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The receiver hears only these five actions; a broadcast with any other action leaves
        // broadcast() failing with "no broadcast".
        IntentFilter filter = new IntentFilter(APP + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(APP + "AudioCache.broadcast.DELETED");
        filter.addAction(APP + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(APP + "AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction(APP + "AudioCacheUpdater.broadcast.CANCELLED");
        // Adding CATEGORY_DEFAULT lets broadcasts carrying that category match as well; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create runs onCreate only; the service is never started, so tests call its methods
        // directly on the instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The server starts after the service exists, and ep.mp3 is written before any test asks
        // for it.
        server = LocalServer.start(8089, served.getRoot());
        try (FileOutputStream out = new FileOutputStream(new File(served.getRoot(), "ep.mp3"))) {
            out.write(AUDIO);
        }
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so its receivers go with it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stopping the server frees port 8089 for the next test's setUp.
        server.stop();
    }

    @Test
    public void downloadOfServedFileEndsDownloaded() throws IOException {
        String uri = SERVER + "ep.mp3";
        // startDownload only records the request and starts a FileDownloader; nothing is
        // transferred until runDownloader handles that intent.
        assertTrue(service.startDownload(uri, false));
        runDownloader();

        // After handleIntent and the looper idle, the state, the file's bytes and the DOWNLOADED
        // broadcast all reflect the finished transfer.
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // The broadcast names the source link in its FROM_URI extra, which is compared with the
        // requested link.
        assertEquals(uri, broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(APP + "extra.FROM_URI"));
    }

    @Test
    public void downloadOfMissingFileEndsInError() {
        // missing.mp3 is never written to the served folder, so the server can't deliver it.
        String uri = SERVER + "missing.mp3";
        assertTrue(service.startDownload(uri, false));
        runDownloader();

        assertEquals(CacheState.ERROR, service.getItem(uri));
        // A failed transfer leaves nothing at the path the cache assigned to the link.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        String uri = SERVER + "ep.mp3";
        assertTrue(service.startDownload(uri, false));
        // The cancel is sent before the downloader runs; runDownloader delivers it through
        // onStartCommand ahead of handleIntent, so the transfer sees it from the start.
        service.cancelDownload(uri);
        runDownloader();

        assertEquals(CacheState.CANCELLED, service.getItem(uri));
        String path = service.getFilePath(uri);
        // The path exists in the cache even though the download was cancelled, so both it and its
        // ".part" name can be checked.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadThatStartsNoDownloaderLeavesTheForeground() throws IOException {
        String uri = SERVER + "ep.mp3";
        // The link is already marked downloaded, so startDownload returns true without starting a
        // downloader and must still leave the foreground.
        downloadedFile(uri);
        assertTrue(service.startDownload(uri, false));
        // isForegroundStopped reports whether the shadowed service called stopForeground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Unmounted storage makes the second start fail outright, and the foreground must be left
        // on that path too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.startDownload(SERVER + "other.mp3", false));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndSendsDeleted() throws IOException {
        String uri = SERVER + "ep.mp3";
        File file = downloadedFile(uri);

        // With the executor override, the file delete runs during this call. The idle below
        // delivers its completion, and the assertions that follow depend on that completion.
        assertTrue(service.deleteDownload(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(uri, broadcast("AudioCache.broadcast.DELETED").getStringExtra(APP + "extra.FROM_URI"));
    }

    @Test
    public void loaderReadsBackWhatSaverSaved() {
        // This sets up two kinds of entry: a with file name, downloaded flag and state, and b with
        // only an index and a paused state.
        AudioCacheMap saved = new AudioCacheMap();
        saved.setFileName("a", "a.mp3");
        saved.setDownloaded("a", true);
        saved.setStatus("a", CacheState.DOWNLOADED);
        saved.setIndexAndStatus("b", 4200, CacheState.PAUSED);
        // registerCache makes this map the one the saver finds under the file name that the
        // request passes in its FILENAME extra.
        AudioCacheService.registerCache("test_cache.dat", saved);
        Intent request = new Intent(app, AudioCacheSaver.class).putExtra(APP + "extra.FILENAME", "test_cache.dat");
        Robolectric.buildIntentService(AudioCacheSaver.class, request).create().handleIntent();

        // Registering null drops the in-memory map, so whatever the loader registers must come
        // from the saved file.
        AudioCacheService.registerCache("test_cache.dat", null);
        Robolectric.buildIntentService(AudioCacheLoader.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("test_cache.dat", broadcast("AudioCacheLoader.broadcast.LOADED").getStringExtra(APP + "extra.FILENAME"));
        // getCache returns the map the loader registered under the file name after reading it.
        AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
        for (String uri : new String[] {"a", "b"}) {
            CacheItem expected = saved.getCacheItem(uri);
            CacheItem actual = loaded.getCacheItem(uri);
            // Each entry is compared field by field: state, file path, downloaded flag and index.
            assertEquals(expected.state, actual.state);
            assertEquals(expected.filePath, actual.filePath);
            assertEquals(expected.downloaded, actual.downloaded);
            assertEquals(expected.index, actual.index);
        }
    }

    @Test
    public void requestMergeFoldsOldCacheIntoCurrentAndDeletesIt() throws IOException {
        AudioCacheMap old = new AudioCacheMap();
        // Here audio_cache.dat is the old cache to merge. It is saved in the app's files folder,
        // where getFileStreamPath looks for it later.
        old.setIndex("a", 1000);
        old.save(app, "audio_cache.dat", new CancelSignalImpl());
        // b exists only in the service's current cache, so the merge must keep it alongside a from
        // the file.
        service.setStatus("b", CacheState.QUEUED);

        // requestMerge starts an AudioCacheLoader; its intent is taken from the shadow next and
        // run by hand.
        service.requestMerge("audio_cache.dat");
        Intent request = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheLoader.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1000, service.getIndex("a"));
        assertEquals(CacheState.QUEUED, service.getItem("b"));
        // The file's absence shows the loader deleted the old cache once it was merged.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void cancelDuringSaveWritesNothingAndReportsCancelled() {
        AudioCacheMap map = new AudioCacheMap();
        map.setIndex("a", 1000);
        AudioCacheService.registerCache("test_cache.dat", map);
        // CancelledSaver cancels itself as it opens its output, so the save must stop before
        // writing the file.
        Intent request = new Intent(app, CancelledSaver.class).putExtra(APP + "extra.FILENAME", "test_cache.dat");
        Robolectric.buildIntentService(CancelledSaver.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // broadcast() throws if CANCELLED was never sent, so this call is itself the assertion.
        broadcast("AudioCacheSaver.broadcast.CANCELLED");
        assertFalse(app.getFileStreamPath("test_cache.dat").exists());
    }

    @Test
    public void cancelReachingAnIdleSaverIsIgnored() {
        Intent cancel = new Intent(APP + "AudioCacheSaver.action.CANCEL");
        // A CANCEL with no save running must not throw; the test passes when handleIntent simply
        // returns.
        Robolectric.buildIntentService(AudioCacheSaver.class, cancel).create().handleIntent();
    }

    @Test
    public void cancelDuringUpdateLeavesStoredCacheAlone() throws IOException {
        AudioCacheMap stored = new AudioCacheMap();
        stored.setIndex("a", 1000);
        stored.save(app, "test_cache.dat", new CancelSignalImpl());
        // SET_DOWNLOADED for key b with a path would add b to the stored map; the cancel on
        // opening the file must keep that map unchanged.
        Intent request = new Intent(APP + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, CancelledUpdater.class)
                .putExtra(APP + "extra.AUDIO_CACHE_FILENAME", "test_cache.dat")
                .putExtra(APP + "extra.KEY", "b")
                .putExtra(APP + "extra.PATH", "/podcasts/b.mp3");
        Robolectric.buildIntentService(CancelledUpdater.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        broadcast("AudioCacheUpdater.broadcast.CANCELLED");
        AudioCacheMap after = new AudioCacheMap();
        // A fresh map is read back from disk, so only the file's contents count and not anything
        // left in memory.
        after.load(app, "test_cache.dat", new CancelSignalImpl());
        assertEquals(1000, after.getIndex("a"));
        assertFalse(after.hasItem("b"));
    }

    // A saver and an updater that get a CANCEL, and then onDestroy, from the main thread once
    // their work has opened its file.
    public static class CancelledSaver extends AudioCacheSaver {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // The CANCEL goes straight to onStartCommand while handleIntent is still inside the
            // save, followed by onDestroy as when the service stops.
            onStartCommand(new Intent(APP + "AudioCacheSaver.action.CANCEL"), 0, 2);
            onDestroy();
            // The real file is still opened, so it is the save code, having seen the cancel, that
            // must decide not to write.
            return super.openFileOutput(name, mode);
        }
    }

    public static class CancelledUpdater extends AudioCacheUpdater {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // As with the saver, the cancel and onDestroy land just as the updater opens the
            // stored cache to read it.
            onStartCommand(new Intent(APP + "AudioCacheUpdater.action.CANCEL"), 0, 2);
            onDestroy();
            // The stored file opens normally; the updater must notice the cancel before writing
            // any change back.
            return super.openFileInput(name);
        }
    }

    // Marks uri downloaded to a new empty file, which it returns.
    private File downloadedFile(String uri) throws IOException {
        // The file name is set on the service's cache directly, and setDownloaded then marks the
        // link without any download having run.
        service.cache.setFileName(uri, "ep.mp3");
        service.setDownloaded(uri, true);
        File file = new File(service.getFilePath(uri));
        // The folder the cache path points into may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        // createNewFile returns false when a file is already there, which fails the test instead
        // of reusing an old file.
        assertTrue(file.createNewFile());
        return file;
    }

    // Runs the download the service asked for, after delivering its cancel if it sent one.
    private void runDownloader() {
        // The first started service is the download request; the second is the cancel from
        // cancelDownload, or null when none was sent.
        Intent request = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        if (cancel != null) {
            // Delivering the cancel before handleIntent means the downloader already knows of it
            // when the transfer begins.
            downloader.get().onStartCommand(cancel, 0, 1);
        }
        downloader.handleIntent();
        // Idling delivers what the downloader posted to the main thread, such as state changes and
        // broadcasts, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent broadcast(String action) {
        // Returns the first matching broadcast in arrival order, or throws AssertionError when
        // none has that action.
        for (Intent intent : broadcasts) {
            if ((APP + action).equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }
}
