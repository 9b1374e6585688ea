// Stand-in for the mParticle SDK's IdentityApi (no registry serves it): the current (anonymous) user.
package com.mparticle.identity;

public class IdentityApi {
  private final MParticleUser currentUser;

  public IdentityApi(MParticleUser currentUser) {
    this.currentUser = currentUser;
  }

  /**
   * Never null here; the real call may return null before a user is identified.
   */
  public MParticleUser getCurrentUser() {
    return currentUser;
  }
}
