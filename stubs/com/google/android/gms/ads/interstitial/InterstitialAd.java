// Stand-in for Google Mobile Ads' InterstitialAd (no registry serves the SDK). load answers on the main thread
// (an empty ad unit id fails as an invalid request). show, once per ad, opens a plain full-screen placeholder
// dialog and reports, in the SDK's order, showed and then the impression; closing the dialog (a tap or back)
// reports the dismissal. There is no impression before show.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
  private final String adUnitId;
  private FullScreenContentCallback fullScreenContentCallback;
  private boolean shown;

  private InterstitialAd(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (adUnitId == null || adUnitId.isEmpty()) {
        loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: ad unit id must be set"));
      } else {
        loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
      }
    });
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
    this.fullScreenContentCallback = fullScreenContentCallback;
  }

  public void show(Activity activity) {
    // A second show does nothing here, whereas the SDK reports onAdFailedToShowFullScreenContent.
    if (shown) {
      return;
    }
    shown = true;
    final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    View placeholder = new View(activity);
    placeholder.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
    placeholder.setOnClickListener(v -> dialog.dismiss());
    dialog.setContentView(placeholder);
    dialog.setOnDismissListener(d -> {
      if (fullScreenContentCallback != null) {
        fullScreenContentCallback.onAdDismissedFullScreenContent();
      }
    });
    dialog.show();
    if (fullScreenContentCallback != null) {
      fullScreenContentCallback.onAdShowedFullScreenContent();
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      if (fullScreenContentCallback != null && dialog.isShowing()) {
        fullScreenContentCallback.onAdImpression();
      }
    });
  }
}
