/*
 * Robolectric test that walks the app's screens and saves a PNG of each. launch starts a local
 * HTTP server, builds the root activity, clicks each list row and builds the activity that row's
 * intent names. settle drains the services a screen started and pumps the main looper, and
 * screenshot draws the window's decor view into a bitmap. The server must be running before
 * screens load, and the feed item and podcast episode are opened from the screen that started
 * them.
 */
package com.mivorio.dev453956.app919610;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: `mvn -B test -Dtest=AppLauncher`. It launches the root screen,
 * opens every screen the root lists that exists, and writes a PNG of each into target/screenshots/.
 * The radio, the podcast and the feed screens load the sample stations and feeds of
 * src/test/resources/server, served on 127.0.0.1:8089; the first feed screen also opens its first
 * item, and the podcast its first episode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * This is a relative path, resolved against the test's working directory.
     */
    private final File screenshots = new File("target/screenshots");

    @Test
    public void launch() throws IOException, InterruptedException {
        screenshots.mkdirs();
        // The server is started before any screen is built so their first loads reach it, and it
        // is stopped only after the loop.
        LocalServer server = LocalServer.start(8089, new File("src/test/resources/server"));
        // This flag makes only the first feed screen open an item; later feed screens just get
        // their own screenshot.
        boolean itemShown = false;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The radio and podcast screens bind the audio and cache services.
        PodcastTest.bindServices(Robolectric.buildService(AudioCacheService.class).create());
        // setup runs create, start, postCreate, resume and visible, so the root has been laid out
        // before its screenshot.
        Activity root = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        screenshot(root, "00-root");
        ListView list = (ListView) root.findViewById(R.id.list);
        String[] classNames = root.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            // The click starts an activity that the shadow records without launching.
            // getNextStartedActivity removes it from the queue, so each pass sees only its own
            // row's intent.
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(root).getNextStartedActivity();
            Class<? extends Activity> screenClass;
            try {
                // A name absent from the build is reported and skipped; asSubclass throws
                // ClassCastException for a class that isn't an Activity.
                screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("Not in this build yet: " + classNames[i]);
                continue;
            }
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            settle();
            // Numbers start at 01 so the root's 00 sorts first: row 0 listed as X is saved as
            // "01-X.png".
            screenshot(screen, String.format("%02d-%s", i + 1, classNames[i]));
            // openEpisode saves under a fixed name, not one built from this row's number.
            if (screen instanceof Podcast35871) {
                openEpisode(screen);
            }
            if (screen instanceof RSSActivityBase && !itemShown) {
                RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
                // This expects settle to have filled the recycler: position 0 has a holder only
                // once the feed has loaded and laid out.
                recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
                // The intent the click started is replayed into RSSClassicContentActivity,
                // whatever class it names.
                Activity item = Robolectric.buildActivity(RSSClassicContentActivity.class,
                        shadowOf(screen).getNextStartedActivity()).setup().get();
                settle();
                screenshot(item, String.format("%02d-%s-item", i + 1, classNames[i]));
                itemShown = true;
            }
        }
        server.stop();
    }

    // Runs the feed loads and playlist requests (load, then expand) a screen started, then lets its loaders and layout finish.
    private void settle() throws InterruptedException {
        // The loop keeps taking started services until none is left. A service started while
        // another is handled joins the queue and is picked up in the same loop.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = service.getComponent().getClassName();
            if (name.equals(RssService.class.getName())) {
                Robolectric.buildIntentService(RssService.class, service).create().handleIntent();
            } else if (name.equals(Podcast35871_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Podcast35871_PlaylistManager.class, service).create().handleIntent();
            } else if (name.equals(Radio253425_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio253425_PlaylistManager.class, service).create().handleIntent();
            }
            // Idling after each service delivers what it posted before the next is taken, which
            // may itself start the next service.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 25 rounds of 20 ms give background loaders about half a second. The sleep lets their
        // threads finish, and each idle runs what they posted.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Opens the podcast list's first episode.
    private void openEpisode(Activity list) throws IOException, InterruptedException {
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The intent comes from the click just made, so list must be the screen that was just
        // built.
        Activity episode = Robolectric.buildActivity(Podcast35871_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        settle();
        screenshot(episode, "02-Podcast35871_Episode");
    }

    private void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor view has a size only after setup has laid it out; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(screenshots, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
