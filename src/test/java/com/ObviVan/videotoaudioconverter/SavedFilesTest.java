/*
 * Robolectric tests that drive the saved-files tab of MainActivity and the AudioPlayerActivity it
 * opens. Each test writes small files with chosen modification times into the folder setUp
 * creates, launches the app, moves the pager to page 1 and forces the list through layout so its
 * rows can be tapped. Results are read from the started intent, toasts, dialogs and the files on
 * disk, after idling the main looper so posted and delayed work has run.
 */
package com.ObviVan.videotoaudioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ObviVan.videotoaudioconverter.Activities.AudioPlayerActivity;
import com.ObviVan.videotoaudioconverter.Activities.MainActivity;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {
    Context context;
    File appDir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BRUtils.setStorageDestinationPath(context);
        appDir = new File(BRUtils.APP_DIR_PATH);
        // Makes the folder before savedFile writes into it; the false result when it already
        // exists is ignored.
        appDir.mkdirs();
    }

    /**
     * Writes 16 zero bytes so the file is not empty, then sets the modification time in
     * milliseconds, the value the newest-first checks compare: 2_000_000 must list ahead of
     * 1_000_000. The result of setLastModified is not checked.
     */
    private File savedFile(String name, long lastModified) throws IOException {
        File file = new File(appDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        file.setLastModified(lastModified);
        return file;
    }

    /** Starts the app and shows the saved tab; returns its list. */
    private RecyclerView openSavedTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Runs the work the page switch posted, so the saved tab's list is in place before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.recycler_view);
    }

    /**
     * Measuring with 0 (an unspecified spec) and laying out at 1080 by 1920 makes the RecyclerView
     * create and bind rows; without a layout findViewHolderForAdapterPosition returns null, as it
     * does for a row outside those 1920 pixels.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The name that tapping the tile at this position hands to the player. */
    private static String nameAt(MainActivity main, RecyclerView list, int position) {
        row(list, position).itemView.findViewById(R.id.mainImageView).performClick();
        // getNextStartedActivity removes the intent it returns, so each call reads the one this
        // click started; if nothing started it returns null and this line throws.
        return shadowOf(main).getNextStartedActivity().getStringExtra("audioFileName");
    }

    @Test
    public void savedFilesAreListedNewestFirstAndRefreshed() throws Exception {
        savedFile("older.mp3", 1_000_000);
        savedFile("newer.mp3", 2_000_000);
        MainActivity main = AppLauncher.startApp(true);
        TabLayout tabs = main.findViewById(R.id.main_activity_tabLayout);
        // A badge that opening the saved tab is expected to remove.
        tabs.getTabAt(1).getOrCreateBadge().setNumber(1);

        RecyclerView list = openSavedTab(main);
        assertNull(tabs.getTabAt(1).getBadge());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("newer.mp3", nameAt(main, list, 0));
        assertEquals("older.mp3", nameAt(main, list, 1));

        savedFile("newest.mp3", 3_000_000);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRecyclerView);
        // No swipe is simulated: the listener is read from SwipeRefreshLayout's private field
        // mListener and called directly, so a rename of that field makes this throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Advances the looper clock one second so the refresh's delayed toast and the end of the
        // spinner have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(context.getString(R.string.refreshed_string), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        list = main.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("newest.mp3", nameAt(main, list, 0));

        // Leaving the screen (here a rotation) before the refresh toast is due.
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh's delayed work is still pending when the activity is destroyed and rebuilt;
        // the next idle lets it run afterwards.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(context.getString(R.string.refreshed_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAnMp3PlaysItAndPauses() throws Exception {
        File audio = savedFile("song.mp3", 1_000_000);
        MainActivity main = AppLauncher.startApp(true);
        RecyclerView list = openSavedTab(main);

        row(list, 0).itemView.findViewById(R.id.mainImageView).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The data is a content URI under the file provider's authority, while the plain path
        // travels in the audioFilePath extra.
        assertEquals("content", play.getData().getScheme());
        assertEquals("com.ObviVan.videotoaudioconverter.provider", play.getData().getAuthority());
        assertEquals(audio.getPath(), play.getStringExtra("audioFilePath"));
        assertEquals("song.mp3", play.getStringExtra("audioFileName"));

        // Registers a 1000 ms track with no preparation delay for this exact URI; without it the
        // shadow MediaPlayer rejects the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, play.getData()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, play).setup().get();
        Button button = player.findViewById(R.id.playPauseButton);
        button.performClick();
        // The first click leaves the label at Play and it stays there through 2 s of looper time,
        // so playback is stopped.
        assertEquals("Play", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Play", button.getText().toString());

        button.performClick();
        // The second click starts playback; 2 s later the 1000 ms track has ended and the label is
        // back at Play.
        assertEquals("Pause", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Play", button.getText().toString());
    }

    @Test
    public void fileThatCannotBePlayedIsToldAndClosed() {
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(context, AudioPlayerActivity.class).setData(android.net.Uri.parse("content://nowhere/1"))).setup().get();

        assertEquals(context.getString(R.string.audio_not_playable_toast_message_string), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        File audio = savedFile("song.mp3", 1_000_000);
        MainActivity main = AppLauncher.startApp(true);
        RecyclerView list = openSavedTab(main);

        row(list, 0).itemView.findViewById(R.id.deleteID).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.exists());
        assertEquals(1, list.getAdapter().getItemCount());

        // Lays the list out again after the first dialog closed; getLatestDialog now returns the
        // second dialog.
        row(list, 0).itemView.findViewById(R.id.deleteID).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(context.getString(R.string.audio_deleted_successfully_toast_message_string), ShadowToast.getTextOfLatestToast());
    }
}
