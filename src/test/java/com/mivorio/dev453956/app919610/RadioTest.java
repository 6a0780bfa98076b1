/*
 * Exercises the radio screen against its real playlist manager and its real audio and cache
 * services, with a local HTTP server on a temporary folder playing the station. Each test opens
 * the screen and runs the manager intents it queued, so the station list is loaded and then
 * expanded from the served .pls. The test then acts on list rows, buttons, menu items or context
 * items. Commands the screen sends to the audio service are taken from Robolectric's
 * started-service queue and delivered by hand, and the main looper is idled after each step so
 * posted work and broadcasts run.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * URL of the stream file written in startServers, which the server serves under /radio.
     */
    private static final String STREAM = "http://127.0.0.1:8089/radio/stream";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every bound service controller, destroyed in stopAll.
     */
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private ServiceController<AudioService> player;
    private ActivityController<Radio253425> screen;
    private LocalServer server;

    // The stand-in radio server: the stream and a .pls of one more station.
    @Before
    public void startServers() throws IOException {
        File radio = folder.newFolder("radio");
        write(new File(radio, "stream"), "ID3");
        // The .pls adds one station, Jazz, after the screen's own station.
        write(new File(radio, "stations.pls"), "[playlist]\nFile1=http://127.0.0.1:8089/radio/jazz\nTitle1=Jazz\n");
        // Serves the temporary folder's root, so the files above appear under /radio.
        server = LocalServer.start(8089, folder.getRoot());
        // Both services are bound, but only the audio service's controller is kept, for delivering
        // commands.
        bind(AudioCacheService.class);
        player = bind(AudioService.class);
    }

    @After
    public void stopAll() {
        // screen is null when no screen was opened or when a test has already closed it.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // A test that stops the server itself sets it to null so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    private <T extends Service> ServiceController<T> bind(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        // Any bindService call for this component then receives the created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(null));
        services.add(controller);
        return controller;
    }

    private static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the screen and lets its playlist manager load, then expand the stations.
    private Radio253425 open() {
        screen = Robolectric.buildActivity(Radio253425.class).setup();
        idle();
        runManager();
        return screen.get();
    }

    // Runs what the screen asked of its playlist manager; returns the other services' intents.
    private List<Intent> runManager() {
        List<Intent> others = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents for other services are collected instead of dropped, so a test can inspect
            // them.
            if (!intent.getComponent().getClassName().equals(Radio253425_PlaylistManager.class.getName())) {
                others.add(intent);
                continue;
            }
            // Runs the manager synchronously, then idles so its broadcast reaches the screen,
            // which may queue the next manager intent for this same loop.
            Robolectric.buildIntentService(Radio253425_PlaylistManager.class, intent).create().handleIntent();
            idle();
        }
        return others;
    }

    private static List<String> titles(Radio253425 radio) {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition finds only rows that are laid out, so this expects
            // every row to be on screen.
            titles.add(((TextView) row(radio, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static View row(Radio253425 radio, int index) {
        return ((RecyclerView) radio.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    // Taps the row and hands the PLAY request it sends to the audio service.
    private Intent play(Radio253425 radio, int index) {
        // Fake media info, 60000 ms long with no preparation delay, lets the shadow player prepare
        // the stream at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(radio, index).performClick();
        // The first service the tap started is taken to be the PLAY request.
        Intent play = shadowOf(app).getNextStartedService();
        player.withIntent(play).startCommand(0, 1);
        idle();
        return play;
    }

    /**
     * Asks for the row's track info, then waits for the fetch, which runs off the main thread, to
     * remove the progress dialog (3). Returns the dialog that follows, the track info (2).
     */
    private static Dialog trackInfo(Radio253425 radio, int index) throws InterruptedException {
        // The menu item's id is the row index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        radio.onContextItemSelected(item);
        assertTrue(shadowOf(radio).getDialogById(3) instanceof ProgressDialog);
        // Polls up to 200 times at 25 ms, five seconds in all, idling each time so the fetch's
        // result posted to the main thread can close the dialog.
        for (int i = 0; i < 200 && shadowOf(radio).getDialogById(3) != null; i++) {
            Thread.sleep(25);
            idle();
        }
        assertNull(shadowOf(radio).getDialogById(3));
        return shadowOf(radio).getDialogById(2);
    }

    @Test
    public void listsTheStationsWithThoseOfTheServedPlaylist() {
        // The screen's own station comes first, then Jazz from the served .pls.
        assertEquals(Arrays.asList("Mivorio Live", "Jazz"), titles(open()));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() {
        Radio253425 radio = open();
        Intent play = play(radio, 0);
        assertEquals("com.mivorio.dev453956.app919610.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX", -1));
        // While playing, the play button is gone, the pause button shows, and the station's title
        // is displayed.
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals("Mivorio Live", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersListenerFigures() throws Exception {
        Radio253425 radio = open();
        // Opening the stream and reading one byte makes the server count one listener during the
        // fetch; the connection is closed only after the dialog appears.
        InputStream listener = new URL(STREAM).openStream();
        listener.read();
        Dialog info = trackInfo(radio, 0);
        listener.close();
        String figures = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // Each check uses the text as its message, so a failure shows all the figures.
        assertTrue(figures, figures.contains("The station is on air"));
        assertTrue(figures, figures.contains("Listeners: 1 (1 unique)"));
        assertTrue(figures, figures.contains("Bitrate: 128 kbit/s"));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamClosesTheProgressDialog() throws Exception {
        Radio253425 radio = open();
        server.stop();
        // Nulling server keeps stopAll from stopping it again.
        server = null;
        trackInfo(radio, 0);
        // The stream's status page is not asked for again.
        assertEquals(STREAM, radio.lastBadUrl);
    }

    @Test
    public void shareSendsThePlayersCurrentTitle() {
        Radio253425 radio = open();
        play(radio, 0);
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text joins Listening to, the current title and the stream URL, separated by
        // spaces.
        assertEquals("Listening to Mivorio Live " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws IOException {
        Radio253425 radio = open();
        // The rewritten .pls has two stations, so Blues can appear only if refresh fetches it
        // again.
        write(new File(folder.getRoot(), "radio/stations.pls"), "[playlist]\nFile1=http://127.0.0.1:8089/radio/jazz\n"
                + "Title1=Jazz\nFile2=http://127.0.0.1:8089/radio/blues\nTitle2=Blues\n");
        // Refresh queues a new manager request, which runManager then runs.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runManager();
        assertEquals(Arrays.asList("Mivorio Live", "Jazz", "Blues"), titles(radio));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingStation() {
        Radio253425 radio = open();
        final int[] scrolled = {-1};
        // Replaces the screen's layout manager with one that records the requested scroll position
        // instead of scrolling.
        radio.layoutManager = new LinearLayoutManager(radio) {
            @Override
            public void scrollToPosition(int position) {
                scrolled[0] = position;
            }
        };
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Without a playing track, the menu item only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        play(radio, 0);
        // Counts the toasts after playing, so the check below sees whether the scroll showed
        // another one.
        int toasts = ShadowToast.shownToastCount();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The playing station is row 0, and no new toast appears.
        assertEquals(0, scrolled[0]);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void repeatAndShuffleButtonsStoreTheirModes() {
        Radio253425 radio = open();
        // Mode 0 is Context.MODE_PRIVATE; the modes are kept in the AudioActivity preference file.
        SharedPreferences modes = app.getSharedPreferences("com.mivorio.dev453956.app919610.AudioActivity", 0);
        // Repeat cycles from the playlist's own mode.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            // Each tap moves repeat to the next mode: ONE_TRACK, then ALL_TRACKS, then OFF.
            radio.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, modes.getString("REPEAT_MODE", null));
        }
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        // A second tap switches shuffle off again.
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void theLaunchsAutoPlayTrackIsNotPlayedAgainAfterRotation() {
        screen = Robolectric.buildActivity(Radio253425.class,
                new Intent(app, Radio253425.class).putExtra("AutoPlayTrack", 1)).setup();
        idle();
        runManager();
        // The tapped station is still being prepared when the screen turns.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, -1));
        row(screen.get(), 0).performClick();
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // recreate rebuilds the screen with the same launch intent, so AutoPlayTrack is still
        // present.
        screen.recreate();
        idle();
        // None of the intents the recreated screen queued for other services may be a PLAY.
        for (Intent started : runManager()) {
            assertNotEquals("com.mivorio.dev453956.app919610.audio.action.PLAY", started.getAction());
        }
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenCloses() {
        Radio253425 radio = open();
        play(radio, 0);
        radio.findViewById(R.id.pause).performClick();
        // The pause reaches the service as a second command, with start id 2.
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        // Once the screen is closed, the paused time must stop blinking; screen is set to null so
        // stopAll does not close it again.
        screen.pause().stop().destroy();
        screen = null;
        View time = radio.findViewById(R.id.time_current);
        for (int tick = 0; tick < 2; tick++) {
            int visibility = time.getVisibility();
            // Across two 500 ms steps the time view's visibility must stay as it was.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(visibility, time.getVisibility());
        }
    }
}
