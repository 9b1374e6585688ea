// Stand-in for Google Mobile Ads' MobileAds (no registry serves the SDK): holds the global request
// configuration.
package com.google.android.gms.ads;

public class MobileAds {
  private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

  private MobileAds() {
  }

  public static void setRequestConfiguration(RequestConfiguration configuration) {
    requestConfiguration = configuration;
  }
}
