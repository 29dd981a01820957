/*
 * Launches the app the way a launcher does and saves a picture of its first screen. It asks the
 * package manager for the launch intent, builds whichever activity that intent names, runs the
 * main looper for two simulated seconds, then draws the decor view into a bitmap and writes it to
 * target/main-screen.png. Two system properties set first point the app's database and storage at
 * the sample folder.
 */
package com.zenlator.kitabi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher does and writes a picture of its window to target/main-screen.png:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before any activity is built, so the first read already sees the sample data.
        System.setProperty("firebase.database.file", "sample/store.json");
        System.setProperty("firebase.storage.dir", "sample/storage");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is looked up from the launch intent, so the test follows the manifest's
        // launcher entry instead of naming an activity.
        Activity activity = (Activity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Eight 250 ms steps give two simulated seconds for loading to finish.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what lets draw put real pixels into the bitmap.
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; target must already exist, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
