package com.mivorio.dev453956.app919610;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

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
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private final File screenshots = new File("target/screenshots");

    @Test
    public void launch() throws IOException {
        screenshots.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        bindAudioServices();
        Activity root = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        screenshot(root, "00-root");
        ListView list = (ListView) root.findViewById(R.id.list);
        String[] classNames = root.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(root).getNextStartedActivity();
            Class<? extends Activity> screenClass;
            try {
                screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("Not in this build yet: " + classNames[i]);
                continue;
            }
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            if (screen instanceof Radio253425) {
                loadStations(screen);
            }
            screenshot(screen, String.format("%02d-%s", i + 1, classNames[i]));
        }
    }

    // The screens bind the audio and cache services, which Robolectric hands over once registered.
    private void bindAudioServices() {
        for (Class<? extends Service> service : Arrays.asList(AudioCacheService.class, AudioService.class)) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), service),
                    Robolectric.buildService(service).create().get().onBind(null));
        }
    }

    // The radio screen has its playlist manager load, then expand its stations: a .pls on LocalServer.
    private void loadStations(Activity radio) throws IOException {
        LocalServer server = LocalServer.start(8089, new File("src/test/resources/server"));
        try {
            for (Intent intent; (intent = shadowOf(radio).getNextStartedService()) != null; ) {
                Robolectric.buildIntentService(Radio253425_PlaylistManager.class, intent).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
    }

    private void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(screenshots, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
