// Stand-in for Google Mobile Ads' AdManagerAdRequest (no registry serves the SDK): a banner request carrying
// custom targeting; a list value is kept comma-joined, as key=a,b.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

public final class AdManagerAdRequest {
  private final Bundle customTargeting;

  private AdManagerAdRequest(Bundle customTargeting) {
    this.customTargeting = customTargeting;
  }

  public static final class Builder {
    private final Bundle customTargeting = new Bundle();

    public Builder addCustomTargeting(String key, String value) {
      customTargeting.putString(key, value);
      return this;
    }

    public Builder addCustomTargeting(String key, List<String> values) {
      customTargeting.putString(key, TextUtils.join(",", values));
      return this;
    }

    public AdManagerAdRequest build() {
      return new AdManagerAdRequest(new Bundle(customTargeting));
    }
  }
}
