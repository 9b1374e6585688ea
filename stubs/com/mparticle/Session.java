// Stand-in for the mParticle SDK's Session (no registry serves it): the current session's id.
package com.mparticle;

import java.util.UUID;

public class Session {
  /**
   * Fixed for this object's life; the real SDK ends sessions after inactivity and starts new ones.
   */
  private final String sessionUUID = UUID.randomUUID().toString();

  public String getSessionUUID() {
    return sessionUUID;
  }
}
