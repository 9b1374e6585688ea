// Stand-in for the mParticle SDK's IdentityApiRequest (no registry serves it): the identify request; only the
// anonymous (empty) user is asked for.
package com.mparticle.identity;

public class IdentityApiRequest {
  private IdentityApiRequest() {
  }

  public static Builder withEmptyUser() {
    return new Builder();
  }

  public static class Builder {
    private Builder() {
    }

    public IdentityApiRequest build() {
      return new IdentityApiRequest();
    }
  }
}
