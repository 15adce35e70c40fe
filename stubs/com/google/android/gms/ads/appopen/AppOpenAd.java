// Stand-in for the Google Mobile Ads SDK (not served by the registry): every load fails, as no
// ad server is reached, so no app-open ad is ever shown.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class AppOpenAd {

    /**
     * Reports failure at once, before load returns, and never calls onAdLoaded; the SDK answers
     * later, on the main thread.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            AppOpenAdLoadCallback loadCallback) {
        loadCallback.onAdFailedToLoad(LoadAdError.NO_AD_SERVER);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
