/*
 * Runs a conversion from choosing a video to seeing the saved file listed, checks the no-audio
 * case, and checks BRFileUtils' Uri mapping. No real media files exist. video() registers fake
 * tracks with ShadowMediaExtractor under a path in the app's Movies folder, and the trimmer reads
 * them through MediaExtractor. The conversion runs on its own thread, so idleUntil alternates
 * short sleeps with idling the main looper until the posted UI work has run. BRUtils.APP_DIR_PATH
 * is static, so setUp clears it before every test.
 */
package com.ObviVan.videotoaudioconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ObviVan.videotoaudioconverter.Activities.MainActivity;
import com.ObviVan.videotoaudioconverter.Activities.VideoTrimmerActivity;
import com.ObviVan.videotoaudioconverter.Utils.BRFileUtils;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    /**
     * Both fake tracks report 3 s, so the trimmer's slider runs from 0 to 3 s.
     */
    static final long DURATION_US = 3_000_000;

    Context context;
    File movies;

    @Before
    public void setUp() {
        // Without this reset, a path from an earlier test's folders would carry over.
        BRUtils.APP_DIR_PATH = null;
        context = RuntimeEnvironment.getApplication();
        movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

    /**
     * Only the shadow's track table is filled; no file is written at the path. A null audio array
     * gives a video-only source.
     */
    private File video(String name, byte[] audio) {
        File video = new File(movies, name);
        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", 320, 240);
        videoFormat.setLong(MediaFormat.KEY_DURATION, DURATION_US);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), videoFormat, new byte[4096]);
        if (audio != null) {
            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            audioFormat.setLong(MediaFormat.KEY_DURATION, DURATION_US);
            // With this key, extractAudio allocates a 1000-byte sample buffer instead of its 1 MiB
            // default.
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), audioFormat, audio);
        }
        return video;
    }

    /**
     * Polls up to 500 times 10 ms, about 5 s. A timeout returns quietly and leaves the next
     * assertion to fail.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the runOnUiThread posts made by the worker thread; without it the trimmer would
            // never finish.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void chosenVideoIsConvertedSavedAndListed() throws Exception {
        byte[] audio = new byte[2500];
        // A varying pattern (0, 7, 14, …) so a dropped, repeated or reordered byte shows in the
        // comparison.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        File video = video("clip.mp4", audio);
        MainActivity main = AppLauncher.startApp(true);

        main.findViewById(R.id.chooseVideoButton).performClick();
        ShadowActivity shadowMain = shadowOf(main);
        Intent chooser = shadowMain.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", pick.getType());
        // Returning a file Uri makes MainActivity map it to a path and open the trimmer.
        shadowMain.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        Intent trim = shadowMain.getNextStartedActivityForResult().intent;
        // The trimmer must receive the absolute path of the chosen file.
        assertEquals(video.getAbsolutePath(), trim.getStringExtra("EXTRA_PATH"));
        VideoTrimmerActivity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class, trim).setup().get();
        trimmer.findViewById(R.id.convertButton).performClick();
        idleUntil(trimmer::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        File[] saved = new File(BRUtils.APP_DIR_PATH).listFiles();
        assertEquals(1, saved.length);
        // The one saved file must hold exactly the audio track's bytes, so every sample in the
        // full 0 to 3 s range is copied once.
        assertArrayEquals(audio, Files.readAllBytes(saved[0].toPath()));
        try (Cursor row = context.getContentResolver().query(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.IS_PENDING}, null, null, null)) {
            row.moveToFirst();
            assertEquals(saved[0].getName(), row.getString(0));
            // IS_PENDING 0 shows the MediaStore entry was completed, not left pending.
            assertEquals(0, row.getInt(1));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        // A mutable PendingIntent around an implicit intent is refused from Android 14 on.
        assertTrue(shadowOf(shadowOf(notificationManager).getAllNotifications().get(0).contentIntent).isImmutable());
        TabLayout tabs = main.findViewById(R.id.main_activity_tabLayout);
        // Tab 1 is the saved list; the new file puts a badge on it.
        assertNotNull(tabs.getTabAt(1).getBadge());

        // Hands the trimmer's result back to MainActivity, as the system would after the trimmer
        // finishes.
        shadowMain.receiveResult(trim, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Converted Successfully !", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Audio/MP3 Saved In: Music/Video_To_Audio_/",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A device shows a dialog only on an activity's window.
        assertNotNull(dialog.getWindow().getAttributes().token);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The saved list now shows the new file.
        assertEquals(1, list.getAdapter().getItemCount());

        // A second conversion in the same minute keeps the first file.
        long second = System.currentTimeMillis() / 1000;
        // Waits until the clock moves to a new second, so the second run starts in a later second
        // than the first.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
        trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class, trim).setup().get();
        trimmer.findViewById(R.id.convertButton).performClick();
        idleUntil(trimmer::isFinishing);
        // Two files mean the second conversion did not overwrite the first.
        assertEquals(2, new File(BRUtils.APP_DIR_PATH).listFiles().length);
    }

    @Test
    public void videoWithoutAudioSavesNothing() throws Exception {
        File video = video("silent.mp4", null);
        VideoTrimmerActivity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class,
                new Intent(context, VideoTrimmerActivity.class).putExtra("EXTRA_PATH", video.getAbsolutePath())).setup().get();

        trimmer.findViewById(R.id.convertButton).performClick();
        // A toast is the only sign the worker thread has finished in this case.
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(context.getString(R.string.no_audio_track_toast_message_string), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(BRUtils.APP_DIR_PATH).listFiles();
        // listFiles gives null when the directory was never created; either way nothing may be
        // saved.
        assertEquals(0, saved == null ? 0 : saved.length);
        // Without audio the trimmer stays open for another try.
        assertFalse(trimmer.isFinishing());
    }

    @Test
    public void realPathOfFileMediaStoreAndDocumentUris() {
        File video = new File(movies, "clip.mp4");
        // A file Uri maps to its own path; the file need not exist.
        assertEquals(video.getPath(), BRFileUtils.getRealPath(context, Uri.fromFile(video)));

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "first.mp4");
        // A first row is inserted so the second row's id is not the first, which checks that the
        // lookup really matches by id.
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "second.mp4");
        Uri row = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        String rowPath;
        try (Cursor cursor = resolver.query(row, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            rowPath = cursor.getString(0);
        }
        // The _data value comes from Robolectric's MediaStore and is read back here, not built by
        // the test.
        assertTrue(rowPath.contains("/second"));
        assertEquals(rowPath, BRFileUtils.getRealPath(context, row));

        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents",
                "video:" + row.getLastPathSegment());
        // The media document id "video:<row id>" must lead to the same _data as the row itself.
        assertEquals(rowPath, BRFileUtils.getRealPath(context, document));

        Uri external = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Movies/a.mp4");
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4", BRFileUtils.getRealPath(context, external));

        // An unknown authority gives null rather than a guessed path.
        assertNull(BRFileUtils.getRealPath(context, Uri.parse("content://other.provider/1")));
    }
}
