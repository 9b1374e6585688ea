// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (no registry serves it): why a
// player failed to initialize, with the dialog that offers the fix.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
  SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED;

  public Dialog getErrorDialog(Activity activity, int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage("YouTube service unavailable: " + name())
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
