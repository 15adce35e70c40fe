/*
 * Lets the user pick a time range of a video and saves the audio of that range as a new file.
 * onCreate reads the longest track duration to bound the seconds slider and plays the video in a
 * VideoView. convert() hands the range to a worker thread. There extractAudio copies the first
 * audio track's samples with MediaExtractor and MediaMuxer. On success, the file goes into
 * MediaStore on Android 10 and later, a notification is posted, and the activity finishes with the
 * file Uri as its result. UI work always goes back through runOnUiThread.
 */
package com.ObviVan.videotoaudioconverter.Activities;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.ObviVan.videotoaudioconverter.R;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;
import com.google.android.material.slider.RangeSlider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Plays the video of "EXTRA_PATH" and saves the audio of the range chosen on the slider (in
 * seconds). The audio track is copied as it is encoded, in an MPEG-4 container: Android has no
 * MP3 encoder, so only the file name says .mp3.
 */
public class VideoTrimmerActivity extends AppCompatActivity {
    static final String TAG = "VideoTrimmerActivityTAG";
    /**
     * Sample buffer size of 1 MiB, used only when the track format gives no KEY_MAX_INPUT_SIZE.
     */
    static final int DEFAULT_SAMPLE_BUFFER_SIZE = 1024 * 1024;

    /**
     * May be null; readDurationUs and extractAudio pass it to MediaExtractor as it is, and their
     * catch blocks take any failure.
     */
    String videoSourcePath;
    VideoView videoView;
    RangeSlider rangeSlider;
    Button convertButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer);

        videoSourcePath = getIntent().getStringExtra("EXTRA_PATH");
        videoView = findViewById(R.id.trimmer_videoView);
        rangeSlider = findViewById(R.id.trimmer_rangeSlider);
        convertButton = findViewById(R.id.convertButton);

        // The slider needs an end above its start, even when the duration can't be read.
        float durationSeconds = Math.max(readDurationUs() / 1_000_000f, 1f);
        // For a 3,000,000 µs video the slider runs from 0 to 3 with the whole range selected at
        // first.
        rangeSlider.setValueTo(durationSeconds);
        rangeSlider.setValues(0f, durationSeconds);

        // A Uri that BRFileUtils could not turn into a path arrives as null.
        if (videoSourcePath != null) {
            videoView.setVideoPath(videoSourcePath);
            videoView.start();
        }

        convertButton.setOnClickListener(view -> convert());
    }

    /** The longest track's duration, or 0 when the video can't be read. */
    private long readDurationUs() {
        // Starts at 0, so a source without any KEY_DURATION also gives 0, which onCreate turns
        // into a 1-second slider.
        long durationUs = 0;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoSourcePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // Takes the maximum over all tracks: a 3 s video track and a 2.9 s audio track
                    // give 3,000,000.
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Failures are only logged. The method still returns what it gathered, normally 0.
            Log.i(TAG, "readDurationUs() " + e);
        } finally {
            // Runs on success and on failure, so the extractor's native resources are never left
            // open.
            extractor.release();
        }
        return durationUs;
    }

    private void convert() {
        List<Float> values = rangeSlider.getValues();
        // The slider's float seconds become microseconds by truncation; 1.5f gives 1,500,000.
        long startUs = (long) (values.get(0) * 1_000_000);
        long endUs = (long) (values.get(1) * 1_000_000);

        // Extraction does file I/O, so it runs off the UI thread. Every view, toast and finish
        // call from inside goes through runOnUiThread.
        new Thread(() -> {
            try {
                // Sets the destination directory if no earlier step has set it in this process.
                if (BRUtils.APP_DIR_PATH == null)
                    BRUtils.setStorageDestinationPath(getApplicationContext());

                File audioFile = extractAudio(startUs, endUs);
                // Null means the video has no audio track. Only the toast is shown and the
                // activity stays open.
                if (audioFile == null) {
                    showToast(R.string.no_audio_track_toast_message_string);
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    BRUtils.insertAudioIntoMediaStore(audioFile, getApplicationContext());
                }
                // The notification, the result and finish() run together on the UI thread, after
                // the file is complete. The result's data is the saved file's file Uri.
                runOnUiThread(() -> {
                    BRUtils.showNotification(getApplicationContext(), audioFile);
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(audioFile)));
                    finish();
                });
            } catch (IOException | RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                showToast(R.string.video_not_converted_toast_message_string);
            }
        }).start();
    }

    private void showToast(int messageId) {
        // Posts to the UI thread because the callers run on the worker thread.
        runOnUiThread(() -> Toast.makeText(this, messageId, Toast.LENGTH_LONG).show());
    }

    /**
     * Copies the samples of the first audio track that fall between startUs and endUs into a new
     * file of the app directory. Returns null, and writes nothing, when the video has no audio
     * track; a failed copy leaves no file behind.
     */
    private File extractAudio(long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        File audioFile = null;
        try {
            extractor.setDataSource(videoSourcePath);
            // -1 means no audio track found yet; the loop stops at the first track whose MIME
            // starts with "audio/".
            int audioTrack = -1;
            for (int i = 0; i < extractor.getTrackCount() && audioTrack < 0; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrack = i;
                }
            }
            if (audioTrack < 0) {
                // Returned before the destination file is created, so a silent video leaves
                // nothing on disk.
                return null;
            }
            MediaFormat format = extractor.getTrackFormat(audioTrack);
            extractor.selectTrack(audioTrack);
            // Seeks to the sync sample at or before startUs. Samples earlier than startUs are
            // still read, but the check below skips them.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // Assigned before the muxer is built, so the catch can delete the file even when
            // creating the muxer fails.
            audioFile = BRUtils.createDestinationAudioFile();
            MediaMuxer muxer = new MediaMuxer(audioFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try {
                // The track is added with the extractor's own format, so samples pass through
                // unchanged. addTrack must come before start().
                int muxerTrack = muxer.addTrack(format);
                muxer.start();
                // The buffer must hold the largest sample. KEY_MAX_INPUT_SIZE is used when the
                // track gives it (1000 bytes for ConvertTest's track), otherwise 1 MiB.
                ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_SAMPLE_BUFFER_SIZE);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (true) {
                    buffer.clear();
                    // readSampleData returns a negative size at the end of the stream, which ends
                    // the loop.
                    info.size = extractor.readSampleData(buffer, 0);
                    long sampleTimeUs = extractor.getSampleTime();
                    // The loop stops at end of stream or at the first sample later than endUs, so
                    // a sample exactly at endUs is still written.
                    if (info.size < 0 || sampleTimeUs > endUs) {
                        break;
                    }
                    if (sampleTimeUs >= startUs) {
                        // The sample starts at 0; not every extractor moves the position back there.
                        buffer.position(0);
                        info.offset = 0;
                        // Times are rebased to the range start: with startUs 1,000,000, a sample
                        // at 1,500,000 is written at 500,000.
                        info.presentationTimeUs = sampleTimeUs - startUs;
                        // SAMPLE_FLAG_SYNC has the value of BUFFER_FLAG_KEY_FRAME.
                        info.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(muxerTrack, buffer, info);
                    }
                    // Moves to the next sample of the selected track; the next readSampleData is
                    // what detects the end.
                    extractor.advance();
                }
                // stop() finishes the container. The finally block releases the muxer on both
                // success and failure.
                muxer.stop();
            } finally {
                muxer.release();
            }
            return audioFile;
        } catch (IOException | RuntimeException e) {
            // Removes a partly written file before rethrowing. A failed delete is only logged.
            if (audioFile != null && audioFile.exists() && !audioFile.delete()) {
                Log.i(TAG, "extractAudio() could not delete " + audioFile);
            }
            throw e;
        } finally {
            // Also runs on the return-null path and on the rethrow path.
            extractor.release();
        }
    }
}
