/*
 * Plays the file behind the intent's data Uri as soon as the activity opens, and shows the
 * "audioFileName" extra as the title. One MediaPlayer is created and prepared in onCreate and
 * lives until onDestroy. A Uri that cannot be played is reported to Crashlytics, shown in a toast,
 * and closes the activity. The button and the completion listener keep the button's label in step
 * with the player's state.
 */
package com.ObviVan.videotoaudioconverter.Activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ObviVan.videotoaudioconverter.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

/**
 * Plays the saved file of the intent's data Uri as it opens; the button pauses and resumes it.
 */
public class AudioPlayerActivity extends AppCompatActivity {
    /**
     * Assigned before anything in onCreate can fail, so onDestroy can release it even after the
     * failure path has called finish().
     */
    MediaPlayer mediaPlayer;
    Button playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        TextView audioFileNameTextView = findViewById(R.id.audioFileName_textView);
        audioFileNameTextView.setText(getIntent().getStringExtra("audioFileName"));
        playPauseButton = findViewById(R.id.playPauseButton);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, getIntent().getData());
            // prepare() is synchronous, so playback can start right after it returns on this
            // thread. An unreadable or unsupported Uri fails here, before any listener is set.
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, R.string.audio_not_playable_toast_message_string, Toast.LENGTH_LONG).show();
            // The return matters: without it, start() on the unprepared player would run after
            // finish().
            finish();
            return;
        }
        // When playback reaches the end, the label goes back to "play". The next tap calls start()
        // again, which replays from the beginning.
        mediaPlayer.setOnCompletionListener(mp -> playPauseButton.setText(R.string.play_string));
        playPauseButton.setOnClickListener(view -> {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseButton.setText(R.string.play_string);
            } else {
                mediaPlayer.start();
                playPauseButton.setText(R.string.pause_string);
            }
        });
        // Playback starts without a tap, so the button's first label has to be the pause one set
        // in the layout.
        mediaPlayer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native player. It is released here even if playback never started.
        mediaPlayer.release();
    }
}
