// Stand-in for Google Mobile Ads' FullScreenContentCallback (no registry serves the SDK): the events of a
// shown interstitial, in the SDK's order: showed, impression, then dismissed; or a failure to show.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
  public void onAdShowedFullScreenContent() {
  }

  public void onAdImpression() {
  }

  public void onAdDismissedFullScreenContent() {
  }

  public void onAdFailedToShowFullScreenContent(AdError adError) {
  }
}
