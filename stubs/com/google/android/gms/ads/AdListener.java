// Stand-in for Google Mobile Ads' AdListener (no registry serves the SDK): the banner view's load callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {
  }

  public void onAdFailedToLoad(LoadAdError adError) {
  }
}
