/*
 * Covers MainActivity's screen-level behaviour under Robolectric: the two tabs after the splash,
 * the storage-permission loop, the exit confirmation on Back, connectivity logging by the receiver
 * BaseApplication registers, and the app-open ad path when no ad is loaded. Most checks drive
 * MainActivity's callbacks directly and read results through Robolectric shadows, ShadowLog and
 * ShadowToast. AppLauncher starts the app in each test that needs MainActivity.
 */
package com.ObviVan.videotoaudioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ObviVan.videotoaudioconverter.Activities.MainActivity;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void splashOpensMainActivityWithTwoTabs() throws Exception {
        MainActivity main = AppLauncher.startApp(true);

        TabLayout tabs = main.findViewById(R.id.main_activity_tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Converter", tabs.getTabAt(0).getText().toString());
        assertEquals("Saved", tabs.getTabAt(1).getText().toString());
        assertNotNull(main.findViewById(R.id.chooseVideoButton));
    }

    @Test
    public void storagePermissionIsAskedUntilGranted() throws Exception {
        MainActivity main = AppLauncher.startApp(false);
        // Without permissions the destination directory stays unset and MainActivity asks with
        // request code 1234.
        assertNull(BRUtils.APP_DIR_PATH);
        assertEquals(1234, shadowOf(main).getLastRequestedPermission().requestCode);

        // Denied: asked again, with the toast.
        String[] permissions = BRUtils.PERMISSIONS;
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        // With a rationale to show, a denial counts as a normal refusal that may be asked again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // -1 is PERMISSION_DENIED for both permissions.
        main.onRequestPermissionsResult(1234, permissions, new int[]{-1, -1});
        assertEquals("Please Allow Permissions!", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest second = shadowOf(main).getLastRequestedPermission();
        // A new request object shows MainActivity asked again.
        assertNotSame(first, second);
        assertEquals(1234, second.requestCode);
        assertNull(BRUtils.APP_DIR_PATH);

        // Denied for good ("don't ask again"): Android answers at once, so asking again would loop.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        main.onRequestPermissionsResult(1234, permissions, new int[]{-1, -1});
        // The same object shows no further request was made.
        assertSame(second, shadowOf(main).getLastRequestedPermission());

        // Granted: the destination path is set.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED; only now is the destination path set.
        main.onRequestPermissionsResult(1234, permissions, new int[]{0, 0});
        assertTrue(BRUtils.APP_DIR_PATH.endsWith("Music/Video_To_Audio_/"));
    }

    @Test
    public void backAsksBeforeMovingTheTaskBack() throws Exception {
        MainActivity main = AppLauncher.startApp(true);

        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are You Sure Want To Exit The App?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Negative dismisses the dialog and leaves the task in front.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(main).isTaskMovedToBack());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void connectivityChangesAreLogged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // The broadcast reaches the receiver BaseApplication registered when the application
        // started.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("NetworkChangeBroadcastReceiver", "Network Available"));

        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivityManager).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, false));
        }
        // With both network types down and no active network, the receiver logs that the internet
        // is off.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("NetworkChangeBroadcastReceiver", "Internet Turned Off ---"));
    }

    @Test
    public void appOpenAdWithNoAdCallsTheListenerAndLoadsOne() throws Exception {
        MainActivity main = AppLauncher.startApp(true);
        // Loads are counted by their onAdFailedToLoad() log lines, since under Robolectric each
        // load fails and appOpenAd stays null.
        long loadsBefore = adLoads();

        // MainActivity asks for the app-open ad 2 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Exactly one load is started by MainActivity's delayed request after 2 s.
        assertEquals(loadsBefore + 1, adLoads());

        AtomicBoolean completed = new AtomicBoolean();
        ((BaseApplication) main.getApplication()).showAdIfAvailable(main, () -> completed.set(true));
        // With no ad, the listener runs synchronously inside showAdIfAvailable, before it returns.
        assertTrue(completed.get());
        // The same call also starts one new load.
        assertEquals(loadsBefore + 2, adLoads());
    }

    private static long adLoads() {
        return ShadowLog.getLogsForTag("BaseApplicationTAG").stream()
                .filter(log -> log.msg.startsWith("onAdFailedToLoad()")).count();
    }

    private static boolean logged(String tag, String message) {
        // The log is cleared after each check, so the next call sees only lines logged after this
        // one.
        boolean found = ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
        ShadowLog.clear();
        return found;
    }
}
