// Stand-in for Firebase Crashlytics (not served): custom keys go to the log, tag FirebaseCrashlytics.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        Log.d("FirebaseCrashlytics", key + "=" + value);
    }
}
