/*
 * Shared test helper that launches the app the way a device would. It clears the app's cached
 * static state, optionally grants storage permissions, and runs SplashActivity. It then advances
 * the main looper until the splash has started MainActivity, and returns a MainActivity built from
 * that same intent.
 */
package com.ObviVan.videotoaudioconverter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ObviVan.videotoaudioconverter.Activities.MainActivity;
import com.ObviVan.videotoaudioconverter.Activities.SplashActivity;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Starts the app at SplashActivity, as Android would, and follows it to MainActivity. */
final class AppLauncher {

    static MainActivity startApp(boolean storagePermissionGranted) throws ReflectiveOperationException {
        // A new process: Robolectric gives each test new folders, which the app keeps in statics.
        BRUtils.APP_DIR_PATH = null;
        // FileProvider's private static root cache is cleared through reflection so the roots are
        // rebuilt from this test's folders.
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();

        // With both permissions granted, MainActivity does not need to ask; with false, it is left
        // to request them.
        if (storagePermissionGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing the main looper by 1.5 s lets the splash's delayed start of the next activity
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Fails at once if the splash started any activity other than MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
