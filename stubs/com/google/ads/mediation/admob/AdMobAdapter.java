// Stand-in for Google Mobile Ads' AdMob mediation adapter (no registry serves the SDK): only its class names
// the network whose extras bundle a request carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
  private AdMobAdapter() {
  }
}
