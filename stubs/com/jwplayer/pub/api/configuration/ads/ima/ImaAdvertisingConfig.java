// Stand-in for JW Player's ImaAdvertisingConfig (no registry serves the SDK): the IMA ad break schedule.
package com.jwplayer.pub.api.configuration.ads.ima;

import com.jwplayer.pub.api.media.ads.AdBreak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImaAdvertisingConfig {
  private final List<AdBreak> schedule;

  private ImaAdvertisingConfig(List<AdBreak> schedule) {
    this.schedule = schedule;
  }

  public static class Builder {
    private List<AdBreak> schedule = Collections.emptyList();

    public Builder schedule(List<AdBreak> schedule) {
      this.schedule = schedule;
      return this;
    }

    public ImaAdvertisingConfig build() {
      return new ImaAdvertisingConfig(Collections.unmodifiableList(new ArrayList<>(schedule)));
    }
  }
}
