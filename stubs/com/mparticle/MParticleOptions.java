// Stand-in for the mParticle SDK's MParticleOptions (no registry serves it): the settings MParticle.start takes.
// Nothing is sent, so only the environment is kept; credentials, Android-id use, the identify request and the
// log level are taken and not used.
package com.mparticle;

import android.content.Context;

import com.mparticle.identity.IdentityApiRequest;

public class MParticleOptions {
  private final MParticle.Environment environment;

  private MParticleOptions(MParticle.Environment environment) {
    this.environment = environment;
  }

  /**
   * The context is dropped here, unlike the real builder, which keeps it.
   */
  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private MParticle.Environment environment = MParticle.Environment.Production;

    private Builder() {
    }

    public Builder credentials(String apiKey, String apiSecret) {
      return this;
    }

    public Builder androidIdEnabled(boolean androidIdEnabled) {
      return this;
    }

    public Builder identify(IdentityApiRequest identifyRequest) {
      return this;
    }

    public Builder environment(MParticle.Environment environment) {
      this.environment = environment;
      return this;
    }

    public Builder logLevel(MParticle.LogLevel logLevel) {
      return this;
    }

    public MParticleOptions build() {
      return new MParticleOptions(environment);
    }
  }
}
