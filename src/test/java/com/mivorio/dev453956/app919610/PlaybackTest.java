/*
 * Drives the audio service and the radio playlist manager directly, without any screen, and checks
 * what they broadcast. A receiver records every local broadcast for state, track and
 * playlist-manager events in arrival order. Helpers send service commands or run the manager
 * synchronously, then idle the main looper so queued broadcasts arrive before the assertions.
 * Tracks get fake media info so the shadow media player can prepare them. The manager tests work
 * on files in the app's files directory and, for expansion, on a local HTTP server.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String AUDIO = "com.mivorio.dev453956.app919610.audio.action.";
    private static final String EXTRA = "com.mivorio.dev453956.app919610.extra.";
    private static final String MANAGER = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.";
    private static final String RADIO = "com.mivorio.dev453956.app919610.Radio253425";
    private static final String MANAGER_EXTRA = "com.mivorio.dev453956.app919610.PlaylistManager.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order; tests read the last entry or filter by
     * action.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app919610.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev453956.app919610.broadcast.TRACK_CHANGED");
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The audio service binds the cache service to find downloaded files.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Registers the created cache service's binder, so a bindService call for that component
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(null));
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (controller != null) {
            controller.destroy();
        }
        // The cache service is always created in listen, so it is destroyed unconditionally; the
        // audio service exists only in tests that called startService.
        cache.destroy();
    }

    private Playlist threeTracks() {
        String[] files = {"http://127.0.0.1:8089/a.mp3", "http://127.0.0.1:8089/b.mp3", "http://127.0.0.1:8089/c.mp3"};
        for (String file : files) {
            // Each URL gets fake media info with a 60000 ms duration and no preparation delay, so
            // the shadow media player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = RADIO;
        // expand takes parallel arrays of files, titles, descriptions and track types, one entry
        // per track; here there are three tracks titled A, B and C.
        return expander.expand(files, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"file", "file", "file"}).build();
    }

    private AudioService startService(Playlist playlist) {
        controller = Robolectric.buildService(AudioService.class).create();
        // The tests then read the index and playback state from the playlist they passed in, as
        // the service updates them.
        controller.get().setPlaylist(playlist);
        return controller.get();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(AUDIO + action);
        // A negative index sends a bare command; only track commands carry the index and player
        // type 3.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 3);
        }
        // Every command uses flags 0 and start id 1; the idle then runs what the service posted to
        // the main looper, including its broadcasts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : received) {
            // Only STATE_CHANGED broadcasts count, so the list holds the state names in the order
            // the service reported them.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playPauseAndStopATrackOfThePlaylist() {
        Playlist playlist = threeTracks();
        AudioService service = startService(playlist);

        send("PLAY", 1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.currentTitle());
        // The last broadcast after PLAY is the Playing state change, which carries the player type
        // from the request and the current item.
        Intent playing = received.get(received.size() - 1);
        assertEquals("Playing", playing.getStringExtra(EXTRA + "STATE"));
        assertEquals(3, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(1).matches((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        send("PAUSE", -1);
        send("STOP", -1);
        // PLAY yields Preparing and then Playing, and PAUSE and STOP add one state each.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states());
    }

    @Test
    public void nextAtTheLastTrackWrapsOnlyWhenRepeatingAll() {
        Playlist playlist = threeTracks();
        AudioService service = startService(playlist);
        send("PLAY", 2);

        // In the default repeat mode, NEXT on the last of the three tracks keeps index 2.
        send("NEXT", -1);
        assertEquals(2, service.currentTrackIndex);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the same NEXT wraps around to index 0.
        send("NEXT", -1);
        assertEquals(0, service.currentTrackIndex);
        Intent changed = null;
        // Keeps the last TRACK_CHANGED seen, which is the one from the wrap.
        for (Intent intent : received) {
            if (intent.getAction().endsWith("TRACK_CHANGED")) {
                changed = intent;
            }
        }
        assertEquals(0, changed.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Playing", states().get(states().size() - 1));
    }

    private void manage(String action, String filename, long maxAge) {
        // An explicit intent to the radio playlist manager carries the file name, the maximum age
        // in milliseconds, the resource ids of the track arrays and the flag to save after
        // expanding; callers vary only the action, the name and the age.
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Radio253425_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", filename)
                .putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio253425_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio253425_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio253425_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio253425_track_types)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        // handleIntent runs the manager's work synchronously on the test thread, and the idle
        // afterwards delivers the broadcast it sent.
        Robolectric.buildIntentService(Radio253425_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    @Test
    public void savedPlaylistLoadsBackAndAStaleOneDoesNot() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        Radio253425_PlaylistManager.setCurrentPlaylist(playlist);
        manage("SAVE", "test_playlist.json", 0);
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", last().getAction());

        Radio253425_PlaylistManager.setCurrentPlaylist(null);
        // Clearing the current playlist first means the loaded one can come only from the file;
        // the file was just written, so it is within 60000 ms.
        manage("LOAD", "test_playlist.json", 60000);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Radio253425_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(playlist));
        // The loaded playlist keeps the saved current index 2.
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Radio253425", loaded.folder);
        assertEquals("C", loaded.getItem(2).title);

        File file = app.getFileStreamPath("test_playlist.json");
        // Backdating the file by 120000 ms makes it older than the 60000 ms allowed, so the next
        // load reports STALE and loads nothing.
        file.setLastModified(System.currentTimeMillis() - 120000);
        manage("LOAD", "test_playlist.json", 60000);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(MANAGER_EXTRA + "STATUS"));
    }

    @Test
    public void expandingFetchesTheServedPlaylistOfStreams() throws IOException {
        File radio = folder.newFolder("radio");
        // The .pls lists two stations under /radio of the temporary folder, which the local server
        // serves on port 8089.
        FileWriter pls = new FileWriter(new File(radio, "stations.pls"));
        pls.write("[playlist]\nFile1=http://127.0.0.1:8089/radio/one\nTitle1=One\n"
                + "File2=http://127.0.0.1:8089/radio/two\nTitle2=Two\nNumberOfEntries=2\n");
        pls.close();
        LocalServer server = LocalServer.start(8089, folder.getRoot());
        // The server is stopped in finally so the port is freed even if the manager throws;
        // handleIntent has already finished, so the checks after it need no server.
        try {
            Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
            base.playlistId = RADIO;
            // The expansion starts from an empty playlist carrying the radio id.
            Radio253425_PlaylistManager.setCurrentPlaylist(base.build());
            manage("EXPAND", "", 0);
        } finally {
            server.stop();
        }
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", last().getAction());
        Playlist expanded = Radio253425_PlaylistManager.getCurrentPlaylist();
        // Three items result: the stream at index 0, then the .pls stations, the last one flagged
        // as a live stream.
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1:8089/radio/stream", expanded.getItem(0).uri);
        assertEquals("Two", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).kind.isLiveStream());
        assertEquals(RADIO, expanded.activityClassName);
    }

    @Test
    public void aPlaylistThatCannotBeFetchedKeepsTheSavedList() {
        Radio253425_PlaylistManager.setCurrentPlaylist(threeTracks());
        manage("SAVE", "test_playlist.json", 0);
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.playlistId = RADIO;
        Radio253425_PlaylistManager.setCurrentPlaylist(base.build());
        // No server is running, so the station's .pls can't be fetched.
        manage("EXPAND", "test_playlist.json", 0);
        // The fetch fails, and the manager broadcasts ERROR.
        assertEquals(MANAGER + "broadcast.ERROR", last().getAction());

        // SAVE_AFTER_EXPANDING is set, yet the failed expansion left the saved file intact:
        // loading it still gives the three saved tracks.
        manage("LOAD", "test_playlist.json", 60000);
        assertEquals(3, Radio253425_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem(AudioItem.Kind.FILE, "http://127.0.0.1:8089/e.mp3", "Episode", "About",
                "Album", "Artist", "2026", "Tue, 15 Dec 2026 10:00:00 GMT", 754);
        Parcel parcel = Parcel.obtain();
        // Writing leaves the parcel's position at the end, so it is reset to 0 to make reading
        // start at the first written value.
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertNotNull(copy);
        // matches compares the copy with its source; the separate checks cover the kind, artist,
        // publication date and duration fields.
        assertTrue(copy.matches(item));
        assertEquals(AudioItem.Kind.FILE, copy.kind);
        assertEquals("Artist", copy.artist);
        assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", copy.pubDate);
        assertEquals(754, copy.duration);
    }
}
