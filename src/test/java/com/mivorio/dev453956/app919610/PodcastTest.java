/*
 * Exercises the podcast screens end to end: the episode list, the episode screen and the
 * preferences screen, with the real cache and audio services bound and a local HTTP server serving
 * the feed from the test resources. Screens start services by intent, and Robolectric only queues
 * those intents. The tests drain that queue themselves: they run the playlist manager or the
 * downloader synchronously, feed player commands to the audio service, and idle the main looper
 * after each step. The queue is shared, so a helper that reads it consumes every intent it skips.
 * Every opened screen is recorded so teardown can close it.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private static final String APP = "com.mivorio.dev453956.app919610.";
    private static final String EPISODE = "http://127.0.0.1:8089/podcast/episode2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> audio;
    private LocalServer server;
    /**
     * Controllers of every screen opened through open, closed one by one in tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // File deletes run at once; their callbacks still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Fake media info, 60000 ms long with no preparation delay, lets the shadow media player
        // prepare the second episode.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Serves src/test/resources/server on port 8089, the port the episode URL points at.
        server = LocalServer.start(8089, new File("src/test/resources/server"));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Bound only after the cache service exists, because bindServices registers that service's
        // binder.
        audio = bindServices(cache);
    }

    @After
    public void tearDown() {
        // The screens' receivers leave the broadcast manager, which outlives the test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        // The cache map the episode selected is static; the next test starts without it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop();
    }

    /**
     * Robolectric hands a bound service over only when its binder is registered: the cache
     * service for its own intents, the audio service for all others.
     */
    static ServiceController<AudioService> bindServices(ServiceController<AudioCacheService> cache) {
        Application app = RuntimeEnvironment.getApplication();
        // Two intents are registered because the binder is looked up per intent: both the plain
        // component intent and the START action intent must reach the cache service.
        for (Intent intent : new Intent[] {new Intent(app, AudioCacheService.class),
                new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), cache.get().onBind(null));
        }
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The audio service is registered by component name alone, which covers any bind intent
        // that names it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        return audio;
    }

    // Runs the playlist manager on what the list asked for: a load, then the feed's expansion.
    static void runPlaylistManager() {
        // getNextStartedService removes each intent from the queue, so intents for other services
        // are dropped here.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Podcast35871_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Podcast35871_PlaylistManager.class, intent).create().handleIntent();
                // Idling after each run delivers the manager's broadcast, which can make the list
                // start the next manager intent, the expansion after the load, before the loop
                // reads the queue again.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private <T extends Activity> T open(Class<T> screenClass, Intent intent) {
        // setup takes the screen through create, start, resume and making it visible.
        ActivityController<T> screen = Robolectric.buildActivity(screenClass, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    // Opens the list, loaded from the served feed, and the episode at the index through a tap.
    private Podcast35871_Episode openEpisode(int index) {
        Podcast35871 list = open(Podcast35871.class, null);
        runPlaylistManager();
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, index, index);
        // The activity intent the list started for the tapped episode is the one that opens the
        // episode screen.
        return open(Podcast35871_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The next service intent the screens started with this action, or for this service class.
    private Intent started(String action) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Matches by action for service commands, or by class name for intents without one;
            // every non-matching intent before the match is consumed and lost.
            if (action.equals(intent.getAction()) || action.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    @Test
    public void listShowsTheServedEpisodesAndATapOpensOne() {
        Podcast35871 list = open(Podcast35871.class, null);
        runPlaylistManager();
        ListView listView = (ListView) list.findViewById(R.id.list);
        // The served feed has three episodes, and the adapter's items are their titles.
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Episode 2: Bees", listView.getAdapter().getItem(1));
        assertEquals(Podcast35871.class.getName(), Podcast35871_PlaylistManager.getCurrentPlaylist().activityClassName);

        listView.performItemClick(null, 1, 1);
        Intent tapped = shadowOf(list).getNextStartedActivity();
        // The tap passes the index under the plain TRACK_INDEX key, without the prefix the service
        // intents use.
        assertEquals(1, tapped.getIntExtra("TRACK_INDEX", -1));
        Podcast35871_Episode episode = open(Podcast35871_Episode.class, tapped);
        assertEquals("Episode 2: Bees", text(episode, R.id.title_text));
        // The track text is one-based: index 1 of three shows as 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).startsWith("Nov 3"));
        assertEquals("What a hive does in winter.", text(episode, R.id.description_text));
        assertEquals("9:05", text(episode, R.id.time_total));
    }

    @Test
    public void playSendsPlayWithTheEpisodeAndTheScreenFollowsTheService() {
        Podcast35871_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        Intent play = started(APP + "audio.action.PLAY");
        assertEquals(1, play.getIntExtra(APP + "extra.TRACK_INDEX", -1));
        assertEquals(2, play.getIntExtra(APP + "extra.PLAYER_TYPE", 0));

        // Each command the screen started is forwarded to the audio service by hand, with start
        // ids 1, 2 and 3 across the three commands.
        audio.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // While playing, the pause button shows and the status text follows the service.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        audio.withIntent(started(APP + "audio.action.PAUSE")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Paused swaps back to the play button.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        // Playing again shows Playing, not the Paused stored at the pause.
        episode.findViewById(R.id.play).performClick();
        audio.withIntent(started(APP + "audio.action.PLAY")).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    // Runs the download that the cache service handed to FileDownloader.
    private void runDownloader() {
        // The cache service queued an intent for FileDownloader; finding it by class name and
        // running it synchronously finishes the download before the checks.
        Robolectric.buildIntentService(FileDownloader.class, started(FileDownloader.class.getName())).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadReachesDownloadedAndDeleteRemovesIt() {
        Podcast35871_Episode episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        runDownloader();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // The expected file path comes from the cache service for the episode URL.
        File file = new File(cache.get().getFilePath(EPISODE));
        assertTrue(file.isFile());

        // The delete item is visible here, once the episode is downloaded.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        // The delete runs at once on the overridden executor, and idling runs its completion
        // callback, which updates the status.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.get().isDownloaded(EPISODE));
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void downloadFirstModePlaysTheEpisodeOnceDownloaded() {
        // commit writes the preference synchronously, before the screen reads the play mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast35871_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        // In this mode the play tap starts a download instead of sending PLAY; the PLAY is found
        // only after the downloader has run.
        runDownloader();

        Intent play = started(APP + "audio.action.PLAY");
        assertEquals(1, play.getIntExtra(APP + "extra.TRACK_INDEX", -1));
        // The PLAY also names its playlist by the list screen's class name.
        assertEquals(Podcast35871.class.getName(), play.getStringExtra(APP + "extra.PLAYLIST_ID"));
    }

    @Test
    public void shareSendsTheTitleAndUrl() {
        Podcast35871_Episode episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the assertion message, so a failure shows what was sent.
        assertTrue(text, text.contains("Episode 2: Bees") && text.contains(EPISODE));
    }

    @Test
    public void preferencesShowThePlayModeAndANewChoiceChangesIt() {
        PodcastPreferences preferences = open(PodcastPreferences.class, null);
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the label of the chosen entry, Stream for the default value.
        assertEquals("Stream", playMode.getSummary());

        playMode.setValue("DOWNLOAD");
        // setValue updates both the summary and the stored value that getDefaultPlayMode reads
        // back.
        assertEquals("Download first", playMode.getSummary());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
    }

    @Test
    public void anExpansionReachesTheServiceThatPlaysItsPlaylist() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        // The service's playlist carries the list screen's class name as its id, the same id the
        // expansion produces.
        base.playlistId = Podcast35871.class.getName();
        audio.get().setPlaylist(base.build());
        open(Podcast35871.class, null);
        runPlaylistManager();
        // The expansion reaches the service's playlist because the ids match, and that playlist
        // now holds the three episodes.
        assertEquals(3, audio.get().getPlaylist().size());
    }

    @Test
    public void theEpisodeFollowsTrackChangesOfItsOwnPlaylistOnly() {
        Podcast35871_Episode episode = openEpisode(1);
        Playlist shown = audio.get().getPlaylist();
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.playlistId = "other";
        // A playlist with another id in the service makes the next TRACK_CHANGED foreign to the
        // episode screen.
        audio.get().setPlaylist(other.build());
        Intent changed = new Intent(APP + "broadcast.TRACK_CHANGED").putExtra(APP + "extra.TRACK_INDEX", 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen ignores that change and still shows episode 2.
        assertEquals("Episode 2: Bees", text(episode, R.id.title_text));

        audio.get().setPlaylist(shown);
        LocalBroadcastManager.getInstance(app).sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // With the shown playlist back, the same broadcast moves the screen to index 0, shown as 1
        // of 3.
        assertEquals("1 of 3", text(episode, R.id.track_text));
    }
}
