/*
 * Hosts the app's tabbed main screen and drives the convert flow: a system chooser picks a video,
 * its content URI is resolved to a file path and handed to VideoTrimmerActivity, and when that
 * activity returns OK a finished dialog is shown and the saved-audio list in AudioFilesFragment is
 * rebuilt. Storage permissions are checked in onCreate and re-requested from
 * onRequestPermissionsResult while Android will still prompt. Two CountDownTimers pace ads: one
 * started in onCreate asks BaseApplication to show an app open ad when it finishes. The
 * interstitial timer keeps its remaining time in timerMilliseconds, so onResume can rebuild it
 * after onPause cancels it while isAdTimerInProgress is set.
 */
package com.ObviVan.videotoaudioconverter.Activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.ObviVan.videotoaudioconverter.BaseApplication;
import com.ObviVan.videotoaudioconverter.Fragments.AudioFilesFragment;
import com.ObviVan.videotoaudioconverter.R;
import com.ObviVan.videotoaudioconverter.Utils.BRFileUtils;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;
import com.ObviVan.videotoaudioconverter.View.SectionsPagerAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MainActivity extends AppCompatActivity {

    /**
     * Application context stored statically in onCreate, so it stays null until the first onCreate
     * runs; holding the application context rather than the activity keeps a destroyed activity
     * from being kept alive through this field.
     */
    public static Context appContext;

    /**
     * Matched in onRequestPermissionsResult; results arriving with any other request code are
     * ignored there.
     */
    static final int REQUEST_PERMISSIONS_CODE = 1234;

    /**
     * Both storage permissions are requested together; BRUtils.hasStoragePermissions decides
     * whether they count as granted.
     */
    final static String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    final String TAG = "MainActivityTAG";

    static final long INTERSTITIAL_AD_COUNTER_TIME = 3L;
    /**
     * Multiplied by 1000 in createAppOpenAdTimer, so the app open countdown runs 2000 ms with a
     * tick each second.
     */
    static final long APP_OPEN_AD_COUNTER_TIME = 2L;

    // This test ad unit is for testing purposes.
    static final String INTERSTITIAL_TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/8691691433";
    // This is also a test ad unit.
    static final String NATIVE_TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/1044960115" ;

    /**
     * Ad unit passed to InterstitialAd.load in loadInterstitialAd.
     */
    static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    static final String ON_PROGRESS_DIALOG_NATIVE_AD_UNIT_ID = "YOUR_NATIVE_AD_UNIT_ID";

    /**
     * Null until a load succeeds, and set back to null after the ad is dismissed, fails to show or
     * fails to load; showInterstitialAd and requestNewInterstitialAd branch on that null.
     */
    InterstitialAd mInterstitialAd;
    CountDownTimer interstitialAdCountDownTimer;
    /**
     * Remaining countdown time, updated on each 50 ms tick; resumeAdTimingCycle restarts the timer
     * from this value after onPause cancelled it.
     */
    long timerMilliseconds;
    /**
     * Set only by resumeAdTimingCycle and cleared by the timer's onFinish; onResume restarts the
     * countdown only while it is true.
     */
    boolean isAdTimerInProgress;

    CountDownTimer appOpenAdCountDownTimer;

    /**
     * Static reference assigned in initializeViewObjects, so it always points at the tab bar of
     * the most recently created MainActivity.
     */
    public static TabLayout tabLayout;

    /**
     * True between onStart and onStop; showFinishedDialog shows a dialog only when it is true,
     * because a dialog needs a visible window, and falls back to a Toast otherwise.
     */
    static boolean isActivityActive = false;

    // Passing Data Between Activities.
    String videoSourcePath;
    String fileName;
    String saveDestPath;

    // Activity Results
    static ActivityResultLauncher<Intent> pickVideoResultActivityLauncher;
    /**
     * These launchers are static so the static startPickVideoActivity can reach
     * pickVideoResultActivityLauncher; each one is reassigned whenever a new MainActivity
     * registers in onCreate.
     */
    static ActivityResultLauncher<Intent> trimVideoActivityResultLauncher;
    static ActivityResultLauncher<Intent> openVideoPlayerActivityResultLauncher;

    final String CONVERT_VIDEO_TO_AUDIO_ACTION = "com.ObviVan.videotoaudioconverter.CONVERT_VIDEO_TO_AUDIO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stored before the permission check and the result callbacks, which read appContext.
        appContext = getApplicationContext();

        //    ======================================= ActivityResultLauncher =========================================================  //
        setUpActivityResultLauncher();

        // Binds the tabs to the ViewPager; it must follow setContentView or findViewById finds no
        // views.
        initializeViewObjects();

        // With permissions already granted the output directory is set up at once; otherwise it is
        // set up in onRequestPermissionsResult once the user grants them.
        if (BRUtils.hasStoragePermissions(appContext)){
            Log.i(TAG, "onCreate() has Permissions.");
            BRUtils.setStorageDestinationPath(appContext);
        } else {
            Log.i(TAG, "onCreate() No Permissions.");
            requestStoragePermissions();
        }

        // Starts the app open ad countdown immediately, so the ad attempt happens about 2 seconds
        // after every onCreate, including when a configuration change recreates the activity.
        createAppOpenAdTimer();

        // create the interstitial ad countdown timer (not started here).
        createInterstitialAdTimer(INTERSTITIAL_AD_COUNTER_TIME);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in started state
        isActivityActive = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a countdown that was running when the activity paused is restarted, from the time
        // left at its last tick.
        if(isAdTimerInProgress) {
            resumeAdTimingCycle(timerMilliseconds);
        }
    }

    @Override
    public void onPause() {
        // stop interstitial ad timer so we don't start programs in the background.
        interstitialAdCountDownTimer.cancel();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set in stopped state
        isActivityActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the exit dialog's Yes button moves the task
        // to the background instead.
        showExitDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult()");

        // grantResults can be empty when the permission prompt is interrupted, and in that case
        // nothing is done.
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            if (grantResults.length > 0) {

                // The permissions are checked again instead of reading grantResults. If they are
                // denied, the request is repeated while Android still asks the user: after "don't
                // ask again" it would be denied at once, over and over.
                if (BRUtils.hasStoragePermissions(appContext)){
                    Log.i(TAG, "onRequestPermissionsResult() : Storage Permission Granted!");
                    BRUtils.setStorageDestinationPath(appContext);
                } else {
                    Log.i(TAG, "onRequestPermissionsResult() : Storage Permission Denied!");
                    // When this returns false the request is not repeated and only the Toast below
                    // is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        requestStoragePermissions();
                    }
                    Toast.makeText(getApplicationContext(), "Please Allow Permissions!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Static so callers without an activity reference can open the picker; it uses the launcher
     * registered by the latest MainActivity, and a NullPointerException from a launcher not yet
     * registered is caught and recorded to Crashlytics rather than crashing.
     */
    public static void startPickVideoActivity() {
        try {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            pickVideoResultActivityLauncher.launch(Intent.createChooser(intent, "Select Video"));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The path travels as the EXTRA_PATH extra, and VideoTrimmerActivity's result comes back to
     * trimVideoActivityResultLauncher.
     */
    public void startTrimmerActivity(String videoSourcePath) {
        try {
            Intent intent = new Intent(this, VideoTrimmerActivity.class);
            intent.putExtra("EXTRA_PATH",videoSourcePath);
            trimVideoActivityResultLauncher.launch(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

//    ======================================= ActivityResultLauncher =========================================================  //

    /* Registers the handlers for the results of the picker, trimmer and player activities. */
    private void setUpActivityResultLauncher() {

        // Picker result: the returned content URI is resolved to a file path by
        // BRFileUtils.getRealPath and passed straight to the trimmer, so picking a video starts
        // the trim step.
        pickVideoResultActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker returns a code other than RESULT_OK and the handler only
                    // logs.
                    if (result.getResultCode() == RESULT_OK) {
                        if (result.getData() != null) {
                            videoSourcePath = BRFileUtils.getRealPath(MainActivity.this, result.getData().getData());
                            Log.i(TAG, "trimVideoActivityResultLauncher: VideoSource Path: " + videoSourcePath);
                            startTrimmerActivity(videoSourcePath);
                            Log.i(TAG, "trimVideoActivityResultLauncher: ACTION is completed");
                        } else {
                            Log.i(TAG, "trimVideoActivityResultLauncher: result.getData() is null");
                        }
                    } else
                        Log.i(TAG, "trimVideoActivityResultLauncher: resultCode is not Ok");
                });

        // Trimmer result: RESULT_OK with data marks a finished conversion.
        trimVideoActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        if (result.getData() != null) {
                            // The path of the saved audio is kept, the finished dialog shown and
                            // the saved list rebuilt with the new file.
                            videoSourcePath = BRFileUtils.getRealPath(MainActivity.this, result.getData().getData());
                            Log.i(TAG, "trimVideoActivityResultLauncher: VideoSource Path: " + videoSourcePath);
                            showFinishedDialog();
                            AudioFilesFragment.setUpRecyclerView();
                            Log.i(TAG, "trimVideoActivityResultLauncher: ACTION is completed");
                        } else {
                            Log.i(TAG, "trimVideoActivityResultLauncher: result.getData() is null");
                        }
                    } else
                        Log.i(TAG, "trimVideoActivityResultLauncher: resultCode is not Ok");
                });

        // The player result only records the resolved path in videoSourcePath; no dialog or list
        // refresh follows.
        openVideoPlayerActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        if (result.getData() != null) {
                            Uri audioUri = result.getData().getData();
                            videoSourcePath = BRFileUtils.getRealPath(appContext, audioUri);
                            Log.i(TAG, "openVideoPlayerActivityResultLauncher: VideoSource Path: " + videoSourcePath);
                            Log.i(TAG, "openVideoPlayerActivityResultLauncher: ACTION is completed");
                        } else {
                            Log.i(TAG, "openVideoPlayerActivityResultLauncher: result.getData() is null");
                        }
                    } else
                        Log.i(TAG, "openVideoPlayerActivityResultLauncher: resultCode is not Ok");
                });
    }

    /**
     * Posted through runOnUiThread so it can be called from any thread; isActivityActive is read
     * when the runnable runs, not when it is posted.
     */
    public void showFinishedDialog() {
        runOnUiThread(() -> {
            if (isActivityActive) {
                try {
                    // ContextThemeWrapper applies BR_AlertDialogStyle on top of the activity's
                    // theme.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.BR_AlertDialogStyle));
                    builder.setCancelable(true);
                    // The later call wins: the dialog cannot be closed by Back or an outside
                    // touch, only by the Done button.
                    builder.setCancelable(false);
                    builder.setTitle("Converted Successfully !");

                    // SDK_INT 30: the copy that insertAudioIntoMediaStore shares is in the Music folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        builder.setMessage("Audio/MP3 Saved In: " + BRUtils.RELATIVE_PATH + "/");
                    } else {
                        builder.setMessage("Audio/MP3 Saved In: " + BRUtils.APP_DIR_PATH);
                    }

                    builder.setPositiveButton("Done",
                            (dialog, id) -> {
                                dialog.dismiss();
                            });
                    builder.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.i(TAG, e.toString());
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // Uses the application context, which can still show a Toast while the activity is
                // stopped.
                Toast.makeText(appContext, "Audio/MP3 Saved In: " + BRUtils.APP_DIR_PATH, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showExitDialog() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.BR_AlertDialogStyle);
        alertDialog.setMessage("Are You Sure Want To Exit The App?");
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(true);
        // moveTaskToBack(true) sends the whole task to the background, leaving the activity alive
        // rather than finishing it.
        alertDialog.setPositiveButton("Yes", (dialogInterface, i) -> moveTaskToBack(true));
        alertDialog.setNegativeButton("No", (dialogInterface, i) -> { });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * On API 30 and later it builds a document tree intent for primary storage and points its
     * starting location at the Music folder; earlier versions open APP_DIR_PATH with ACTION_VIEW.
     * Both launch through the picker launcher, so a RESULT_OK with data goes through the pick
     * handler and on to the trimmer.
     */
    private void openDestinationDirectory() {
        // createOpenDocumentTreeIntent() and getDirectory() need API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();

            String initialUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString();
            Log.d(TAG, "INITIAL_URI scheme: " + initialUri);
            Log.d(TAG, "getPrimaryStorageVolume:: " + sm.getPrimaryStorageVolume().getDirectory().getAbsolutePath());

            String music = "Music";
            // The tree root URI is turned into a document URI and %3A, an encoded colon, plus
            // Music is appended; for example a URI ending in /root/primary would become one ending
            // in /document/primary%3AMusic.
            Uri uri = Uri.parse(initialUri.replace("/root/", "/document/") + "%3A" + music);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            Log.d(TAG, "uri: " + uri.toString());

            pickVideoResultActivityLauncher.launch(intent);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(BRUtils.APP_DIR_PATH);
            i.setDataAndType(uri, "*/*");
            pickVideoResultActivityLauncher.launch(i);
        }
    }

    /**
     * Loading is asynchronous and the ad is stored only in onAdLoaded, so a show attempted right
     * after this call still finds mInterstitialAd null.
     */
    public void loadInterstitialAd() {
        Log.i(TAG, "loadAdInterstitialAd()");

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(MainActivity.this, INTERSTITIAL_AD_UNIT_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        // The mInterstitialAd reference will be null until an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");

                        // Attached before any show so the reference is cleared after one display,
                        // which forces a fresh load for the next ad.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.i(TAG, "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(TAG, loadAdError.getMessage());
                        // Cleared on failure so requestNewInterstitialAd will attempt another load
                        // on its next call.
                        mInterstitialAd = null;

                        String error = String.format(
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(),
                                loadAdError.getCode(),
                                loadAdError.getMessage());
                        Log.i(TAG, "onAdFailedToLoad()" + error);
                    }
                });
    }

    private void initializeViewObjects() {
        tabLayout = findViewById(R.id.main_activity_tabLayout);
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        // setupWithViewPager creates one tab per adapter page and takes the tab titles from the
        // adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    public void requestStoragePermissions() {
        Log.i(TAG, "requestStoragePermissions()");
        // Below API 23 these permissions are granted at install time, so no runtime request is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS_CODE);
        }
    }

    /* AppOpenAd Counter. */
    private void createAppOpenAdTimer() {
        // onTick adds 1 to the truncated seconds, so a remaining 1500 ms logs as 2.
        appOpenAdCountDownTimer = new CountDownTimer(APP_OPEN_AD_COUNTER_TIME * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, "onTick() -> millisUntilFinished / 1000) + 1 = " + (millisUntilFinished / 1000 + 1));
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "onFinished()");
                // Check if the Application has been cast to BaseApplication
                Application application = getApplication();
                // instanceof guards the cast; if the application class is not BaseApplication, no
                // app open ad is shown.
                if (!(application instanceof BaseApplication)) {
                    // Log error and return if the Application is not an instance of BaseApplication
                    Log.e(TAG, "Failed to cast application to BaseApplication.");
                    return;
                }

                // Show App Open ad
                ((BaseApplication) application).showAdIfAvailable(MainActivity.this,
                        new BaseApplication.OnShowAdCompleteListener() {
                            // The completion listener is empty, so nothing waits on the app open
                            // ad closing.
                            @Override
                            public void onShowAdComplete() {

                            }
                        });
            }
        };

        appOpenAdCountDownTimer.start();
    }

    /**
     * Create new CountDownTimer
     * @param milliseconds in milliseconds until onFinish is called.
     */
    private void createInterstitialAdTimer(long milliseconds) {
        Log.i(TAG, "createTimer() milliseconds: " + milliseconds);

        // stop previous timer, otherwise it creates several timers.
        if (interstitialAdCountDownTimer != null) {
            interstitialAdCountDownTimer.cancel();
        }
        // A 50 ms tick keeps timerMilliseconds close to the real remainder, so a pause loses at
        // most about 50 ms of progress.
        interstitialAdCountDownTimer = new CountDownTimer(milliseconds, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                MainActivity.this.timerMilliseconds = millisUntilFinished;
                Log.i(TAG, "seconds remaining: " + (millisUntilFinished / 1000 + 1));
            }

            @Override
            public void onFinish() {
                // Clearing the flag stops onResume from restarting a countdown that already
                // completed.
                isAdTimerInProgress = false;
                Log.i(TAG, "countDownTimer onFinish() done!");
            }
        };
    }

    /**
     * Shows a loaded ad, or else starts a load so a later call can show one; nothing is shown on
     * the call that finds no ad ready.
     */
    private void showInterstitialAd() {
        Log.i(TAG, "showInterstitial()");
        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity.this);
        } else {
            Log.i(TAG, "Ad did not load");
            requestNewInterstitialAd();
        }
    }

    /** Utility method to request an Ad. */
    private void requestNewInterstitialAd() {
        Log.i(TAG, "requestNewAd()");
        // Skips loading while an ad is already held, so repeated calls do not replace a loaded ad.
        if (mInterstitialAd == null) {
            loadInterstitialAd();
        }
    }

    /** Restarts the interstitial ad countdown from the given remaining time. */
    private void resumeAdTimingCycle(long timerMilliseconds) {
        Log.i(TAG, "resumeAdTimingCycle() milliseconds: " + timerMilliseconds);
        isAdTimerInProgress = true;
        this.timerMilliseconds = timerMilliseconds;
        // A new timer is built because a CountDownTimer's duration is fixed at construction; for
        // example, paused with 1200 ms left, resume builds and starts a 1200 ms timer.
        createInterstitialAdTimer(timerMilliseconds);
        interstitialAdCountDownTimer.start();
    }
}
