// Stand-in for the Google Mobile Ads SDK (not served by the registry): a banner slot that stays
// empty, since no ad server is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs; the SDK's loadAd fetches a banner and reports to its AdListener.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "loadAd(): " + LoadAdError.NO_AD_SERVER.getMessage());
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
