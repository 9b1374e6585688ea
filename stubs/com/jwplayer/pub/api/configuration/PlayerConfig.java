// Stand-in for JW Player's PlayerConfig (no registry serves the SDK): the playlist URL and advertising config.
package com.jwplayer.pub.api.configuration;

import com.jwplayer.pub.api.configuration.ads.ima.ImaAdvertisingConfig;

/**
 * Keeps only playlist URL and advertising config, with no getters, unlike JW Player's
 * PlayerConfig.
 */
public class PlayerConfig {
  private final String playlistUrl;
  private final ImaAdvertisingConfig advertisingConfig;

  private PlayerConfig(String playlistUrl, ImaAdvertisingConfig advertisingConfig) {
    this.playlistUrl = playlistUrl;
    this.advertisingConfig = advertisingConfig;
  }

  public static class Builder {
    private String playlistUrl;
    private ImaAdvertisingConfig advertisingConfig;

    public Builder playlistUrl(String playlistUrl) {
      this.playlistUrl = playlistUrl;
      return this;
    }

    public Builder advertisingConfig(ImaAdvertisingConfig advertisingConfig) {
      this.advertisingConfig = advertisingConfig;
      return this;
    }

    public PlayerConfig build() {
      return new PlayerConfig(playlistUrl, advertisingConfig);
    }
  }
}
