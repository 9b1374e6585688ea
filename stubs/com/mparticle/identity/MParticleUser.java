// Stand-in for the mParticle SDK's MParticleUser (no registry serves it): a user and its mParticle id (MPID).
package com.mparticle.identity;

public class MParticleUser {
  private final long id;

  public MParticleUser(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }
}
