/*
 * Runs the app under Robolectric with native graphics on a 1280 by 720 dp landscape mdpi screen,
 * and lets the main looper run for 600 ms of simulated time. It then draws the window's decor view
 * into a bitmap of the view's own size, saves it as a PNG and prints the absolute path.
 */
package com.dalnelix.dab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric is the app's host here. Starts the app as Android would and
 * writes a picture of the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Host host = Host.start();
        // idleFor runs posted tasks and any delayed ones due within 600 ms, so that work is done
        // before drawing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View decor = host.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + file);
    }
}
