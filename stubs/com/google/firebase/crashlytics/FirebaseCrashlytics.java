// Stand-in for Firebase Crashlytics (no registry serves it): breadcrumbs and non-fatal exceptions go to
// android.util.Log instead of a crash-reporting service.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final String TAG = "FirebaseCrashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void log(String message) {
    Log.i(TAG, String.valueOf(message));
  }

  public void recordException(Throwable throwable) {
    Log.w(TAG, "Non-fatal exception recorded", throwable);
  }
}
