// Stand-in for Google Mobile Ads' RequestConfiguration (no registry serves the SDK): the test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps only test device ids, with no getTestDeviceIds as the SDK class has.
 */
public class RequestConfiguration {
  private final List<String> testDeviceIds;

  private RequestConfiguration(List<String> testDeviceIds) {
    this.testDeviceIds = testDeviceIds;
  }

  public static class Builder {
    private List<String> testDeviceIds = Collections.emptyList();

    public Builder setTestDeviceIds(List<String> testDeviceIds) {
      this.testDeviceIds = testDeviceIds == null ? Collections.<String>emptyList() : new ArrayList<>(testDeviceIds);
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration(Collections.unmodifiableList(testDeviceIds));
    }
  }
}
