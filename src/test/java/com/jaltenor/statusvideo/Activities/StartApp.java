/*
 * Boots the app on the simulated device and records what the home screen shows. Host.device
 * prepares the phone and the local video server, then the launcher activity is built. The main
 * looper runs until the home's refresh indicator goes off, and each category key is printed with
 * its video count. The decor view is then laid out at 1080×1920, drawn into an ARGB bitmap and
 * written to disk as a PNG.
 */
package com.jaltenor.statusvideo.Activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jaltenor.statusvideo.Host;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users start it here (README): the stand-in server when none answers, then
 * the launcher activity. Prints what the home list shows and saves a screenshot to
 * target/home.png. Run by `mvn -q test -Dtest=StartApp`; not one of CI's tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.device();
        VidRingMainActivity home = Robolectric.buildActivity(VidRingMainActivity.class).setup().get();
        // Returns once the home's refresh indicator is off; Host.idleUntil fails the test with an
        // AssertionError after 30 s otherwise.
        Host.idleUntil(() -> !home.swipeRefresh.isRefreshing());
        home.videosByCategory.forEach((key, videos) -> System.out.println(key + ": " + videos.size() + " videos"));

        // Host.layout gives the decor view a fixed 1080×1920 size, so the bitmap created below has
        // that size.
        Host.layout(home);
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
