// Stand-in for Firebase Crashlytics (not served by the registry): no report leaves the device;
// each recorded exception is written to the log instead.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Works without Firebase set up; the library's getInstance throws if the default FirebaseApp
     * is not initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "recordException()", throwable);
    }
}
