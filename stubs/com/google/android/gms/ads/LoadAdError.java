// Stand-in for the Google Mobile Ads SDK (not served by the registry): no ad server is reached.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** What every load of this stand-in reports: there is no ad server to fill the request. */
    public static final LoadAdError NO_AD_SERVER =
            new LoadAdError(3, "No ad server in this stand-in", "com.google.android.gms.ads");

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
