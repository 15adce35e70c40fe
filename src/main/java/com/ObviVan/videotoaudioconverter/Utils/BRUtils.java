/*
 * Helpers for the conversion output flow. setStorageDestinationPath must run first, because it
 * fills the shared static APP_DIR_PATH that createDestinationAudioFile and the notification text
 * read. insertAudioIntoMediaStore registers the finished file as a pending audio entry, copies its
 * bytes through copyFile, syncs them, and then clears the pending flag. showNotification posts a
 * tap-to-play notification and badges the second tab of MainActivity's static tabLayout.
 */
package com.ObviVan.videotoaudioconverter.Utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ObviVan.videotoaudioconverter.Activities.MainActivity;
import com.ObviVan.videotoaudioconverter.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public final class BRUtils {
    private static final String TAG = "UtilsTAG";

    public static final int REQUEST_PERMISSIONS_CODE = 1234;

    /**
     * Null until setStorageDestinationPath runs, and always ends with a separator once set;
     * createDestinationAudioFile passes it to new File, which throws on null.
     */
    public static String APP_DIR_PATH;
    public static final String APP_DIR_NAME = "Video_To_Audio_";
    /**
     * With DIRECTORY_MUSIC this is "Music/Video_To_Audio_", the MediaStore folder that
     * insertAudioIntoMediaStore files entries under.
     */
    public static final String RELATIVE_PATH = Environment.DIRECTORY_MUSIC + File.separator + APP_DIR_NAME;

    public static final String CHANNEL_ID = "BR";

    /**
     * Holds both storage permissions, while hasStoragePermissions checks only the read one on API
     * 29 and above.
     */
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static final int MICRO_KIND = 3;
    public static final int MINI_KIND = 1;

    /**
     * Returns true on API 29 and above when read access alone is granted; below that, both write
     * and read must be granted.
     */
    public static boolean hasStoragePermissions(Context context) {
        Log.i(TAG, "hasStoragePermissions()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int readPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

            return readPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            int writePermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

            return writePermission == PackageManager.PERMISSION_GRANTED &&
                    readPermission == PackageManager.PERMISSION_GRANTED;
        }
    }


    public static String createAudioFileName() {
        // The stamp goes down to the second, such as "Video_To_Audio_0315_144210.mp3", so a
        // conversion later in the same minute does not overwrite the one before.
        String timeStamp = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault()).format(new Date());
        return  APP_DIR_NAME + timeStamp + ".mp3";
    }

    /**
     * Builds only the path, without creating the file; if mkdirs fails, the failure is just logged
     * and the path is still returned.
     */
    public static File createDestinationAudioFile() {
        File appDirectory = new File(APP_DIR_PATH);

        // Create the storage directory(if it does not exist.)
        if (!appDirectory.exists() && !appDirectory.mkdirs()) {
            Log.i(TAG, "APP_DIRECTORY Not Created.");
        }
        // Return the destination audio file.
        return new File(appDirectory + File.separator + createAudioFileName());
    }



    /**
     * On API 30 and above the folder sits in the app-specific external Music directory, and below
     * that at the root of external storage; either way the value ends in "Video_To_Audio_/".
     */
    public static void setStorageDestinationPath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            APP_DIR_PATH = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() +
                    File.separator + APP_DIR_NAME + File.separator;

            Log.i(TAG, "setUpStorageDirectory() API >= R APP_DIR_PATH: " + APP_DIR_PATH);
        } else {
            APP_DIR_PATH = Environment.getExternalStorageDirectory().getPath() +
                    File.separator + APP_DIR_NAME + File.separator;

            Log.i(TAG, "setUpStorageDirectory() API < R APP_DIR_PATH: " + APP_DIR_PATH);
        }

    }


    /**
     * Copies the contents of destFile into the MediaStore entry at uri. A null uri copies nothing.
     * An IOException is logged and sent to Crashlytics but not rethrown; the entry is deleted, so
     * the caller publishes no empty or partial file.
     */
    public static void copyFile(ContentResolver resolver, Uri uri, File destFile) {
        try {
            // We get the output stream from MediaStore.
            if (uri != null) {
                // Both streams are closed, which flushes the copy, when the block ends.
                try (OutputStream out = resolver.openOutputStream(uri);
                     InputStream in = resolver.openInputStream(Uri.fromFile(destFile))) {

                    // We copy our source file to the new location.
                    // This Apache commons IO utility method uses java.io classes for I/O purposes.

                    IOUtils.copy(in, out);
                }
            }


            // Logged even when uri is null and nothing was copied.
            Log.i(TAG, "Using input/output stream & IOUtils.copy()");

        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            resolver.delete(uri, null, null);
        }
    }

    public static void insertAudioIntoMediaStore(File destinationAudioFile, Context context) {
        String fileLocation = destinationAudioFile.getPath();
        String fileTitle = destinationAudioFile.getName();
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri;

        // On API 29 and above the primary external volume is named explicitly; older releases use
        // the fixed external content Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        Log.i(TAG, "audioPath: " + fileLocation);

        ContentValues values = new ContentValues();
        // A pending entry stays hidden from other apps until IS_PENDING is set back to 0 at the
        // end, so no one sees a half-copied file.
        values.put(MediaStore.Audio.Media.IS_PENDING, 1);

        values.put(MediaStore.Audio.Media.TITLE, fileTitle);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileTitle);

        // divide by 1000 to make it in SECONDS.
        values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));

        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, RELATIVE_PATH);

        //Insert into MediaStore return the newly added rows entry uri.
        Uri audioUri = contentResolver.insert(contentUri, values);
        // insert gives null when MediaStore refuses the entry; the file stays in the app folder.
        if (audioUri == null) {
            return;
        }

        copyFile(contentResolver, audioUri, destinationAudioFile);

        // Syncing the descriptor forces the copied bytes to storage before the entry is published;
        // it runs after copyFile and before the pending flag is cleared.
        try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(audioUri, "rw")) {
            // Now MediaStore knows about our new file, We can access its FileDescriptor.
            descriptor.getFileDescriptor().sync();
            Log.i(TAG, "FileDescriptor Try");
        } catch (IOException e) {
            Log.i(TAG, "FileDescriptor Catch");
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Now that We copied the file, Complete the Insertion.
        values.clear();
        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
        contentResolver.update(audioUri, values, null, null);

    }

    public static void showNotification(Context context, File destinationAudioFile) {
        if (destinationAudioFile == null)
            return;

        // A channel is required from API 26; recreating one with the same id on every call leaves
        // the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            makeNotificationChannel(context);
        }

        // The authority, package name plus ".provider", must match the FileProvider declared for
        // the app, or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() +
                ".provider", destinationAudioFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "audio/*");
        // The viewer app needs this grant to read the content Uri handed to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PendingIntent pendingIntent;

        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        Notification notification = builder.setSmallIcon(R.drawable.ic_baseline_done_outline_24)
                .setContentTitle(destinationAudioFile.getName())
                .setContentText("File Saved to" + APP_DIR_PATH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent).build();


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random id gives each save its own notification instead of replacing the previous one.
        notificationManager.notify(new Random().nextInt(), notification);

        // Mark the "saved" tab with a badge.
        TabLayout.Tab savedTab = MainActivity.tabLayout.getTabAt(1);

        if (savedTab != null) {
            // The badge is set to 1 rather than incremented, so several saves still show 1.
            savedTab.getOrCreateBadge().setNumber(1);
        }
    }

    private static void makeNotificationChannel(Context context) {
        // The id must equal CHANNEL_ID, which the builder in showNotification posts to.
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID,
                "Saved",
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.setShowBadge(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

}
