/*
 * Runs once per process. It registers a connectivity receiver for the app's whole lifetime and
 * keeps at most one app-open ad ready for callers of showAdIfAvailable. Two flags and the nullable
 * ad form a small state machine. loadAd does nothing while a load is running or an ad is waiting.
 * A shown ad is cleared on dismissal or show failure, then the caller's listener runs and a new
 * load starts. All of this state is read and written without locks.
 */
package com.ObviVan.videotoaudioconverter;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ObviVan.videotoaudioconverter.Classes.NetworkChangeBroadcastReceiver;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Keeps one app-open ad loaded for MainActivity and logs connectivity changes for the whole app.
 */
public class BaseApplication extends Application {
    /**
     * Tests count this tag's onAdFailedToLoad() lines to count ad loads.
     */
    static final String TAG = "BaseApplicationTAG";

    static final String APP_OPEN_AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID";

    /** Null until a load succeeds, and again once the ad has been shown. */
    AppOpenAd appOpenAd;
    /**
     * Set before AppOpenAd.load and cleared by whichever load callback runs.
     */
    boolean isLoadingAd;
    /**
     * Set just before show() and cleared on dismissal or show failure. While it is set,
     * showAdIfAvailable returns without calling its listener.
     */
    boolean isShowingAd;

    /**
     * Tells a caller that the ad step is over: no ad was ready, or the shown ad closed or failed
     * to show.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application context and never unregistered, so connectivity broadcasts
        // are received as long as the process lives.
        registerReceiver(new NetworkChangeBroadcastReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        loadAd();
    }

    void loadAd() {
        // One load at a time, and none while an ad is waiting to be shown.
        if (isLoadingAd || appOpenAd != null) {
            return;
        }
        isLoadingAd = true;
        AppOpenAd.load(this, APP_OPEN_AD_UNIT_ID, new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoadingAd = false;
                        Log.i(TAG, "onAdLoaded()");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // appOpenAd stays null, so the next showAdIfAvailable calls its listener
                        // at once and tries another load.
                        isLoadingAd = false;
                        Log.i(TAG, "onAdFailedToLoad() " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Shows the loaded app-open ad and calls the listener once it is dismissed or fails to show.
     * With no ad loaded, the listener is called at once and a new load is started. While an ad is
     * showing, nothing is done.
     */
    public void showAdIfAvailable(@NonNull Activity activity, @NonNull OnShowAdCompleteListener onShowAdCompleteListener) {
        if (isShowingAd) {
            return;
        }
        if (appOpenAd == null) {
            onShowAdCompleteListener.onShowAdComplete();
            loadAd();
            return;
        }
        // The callback is attached before show() so the dismissal reset is in place when the ad
        // closes.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the ad before loadAd() is needed: the guard in loadAd returns while an
                // ad is held.
                appOpenAd = null;
                isShowingAd = false;
                onShowAdCompleteListener.onShowAdComplete();
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failed show takes the same path as a dismissal: state is reset, the listener
                // is called once, and a new load starts.
                onAdDismissedFullScreenContent();
            }
        });
        isShowingAd = true;
        appOpenAd.show(activity);
    }
}
