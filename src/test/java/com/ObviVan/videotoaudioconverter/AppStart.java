/*
 * Resolves the launcher activity through the package manager rather than naming it, so the
 * manifest's MAIN/LAUNCHER entry is what gets tested. The main looper is advanced by hand to pace
 * the splash. A user's Allow is simulated by granting the requested permissions and calling
 * onRequestPermissionsResult directly. Screenshots render each activity's decor view into a
 * bitmap. NATIVE graphics mode and the fixed 360×640 dp xhdpi qualifiers make that drawing and its
 * size stable.
 */
package com.ObviVan.videotoaudioconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ObviVan.videotoaudioconverter.Activities.MainActivity;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start under Robolectric (run with `mvn -B test -Dtest=AppStart`): opens the activity
 * that the manifest names for MAIN/LAUNCHER, taps Allow on the storage-permission prompt, lets the
 * splash pass and writes target/screenshot-splash.png and target/screenshot-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass fails at once if the manifest's launcher class is not an Activity.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The 1000 ms and later 500 ms waits add up to the same 1.5 s AppLauncher gives the splash
        // before it has started MainActivity.
        idle(Duration.ofMillis(1000));
        screenshot(splash, "target/screenshot-splash.png");
        idle(Duration.ofMillis(500));

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // The user taps Allow on the storage-permission prompt.
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(main.getApplication()).grantPermissions(permissions);
        // A zeroed int array means every entry is PERMISSION_GRANTED, which is 0.
        main.onRequestPermissionsResult(BRUtils.REQUEST_PERMISSIONS_CODE, permissions, new int[permissions.length]);
        // Two seconds also covers the delayed app-open ad request MainActivity makes after it
        // starts.
        idle(Duration.ofSeconds(2));
        screenshot(main, "target/screenshot-main.png");
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void screenshot(Activity activity, String path) throws IOException {
        View view = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height, so the activity must
        // already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: wrote " + path);
    }
}
