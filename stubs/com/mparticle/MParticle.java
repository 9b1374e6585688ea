// Stand-in for the mParticle SDK's MParticle (no registry serves it): nothing is sent; after start, an
// anonymous user and a session exist, and logged events and screen views are kept in order so they can be
// read back. getInstance is null until start.
package com.mparticle;

import com.mparticle.identity.IdentityApi;
import com.mparticle.identity.MParticleUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MParticle {
  public enum Environment { Production, Development }

  public enum LogLevel { VERBOSE }

  public enum EventType { Navigation, Other, Social }

  private static MParticle instance;

  private final MParticleOptions options;
  private final Session session = new Session();
  /**
   * The MPID here is a random number from 1 to Integer.MAX_VALUE; the real SDK gets it from
   * mParticle's identity service.
   */
  private final IdentityApi identityApi = new IdentityApi(new MParticleUser(1 + new Random().nextInt(Integer.MAX_VALUE)));
  private final List<MPEvent> events = new ArrayList<>();
  private final List<MPEvent> screens = new ArrayList<>();

  private MParticle(MParticleOptions options) {
    this.options = options;
  }

  public static synchronized void start(MParticleOptions options) {
    if (instance == null) {
      instance = new MParticle(options);
    }
  }

  public static synchronized MParticle getInstance() {
    return instance;
  }

  public Session getCurrentSession() {
    return session;
  }

  public IdentityApi Identity() {
    return identityApi;
  }

  public synchronized void logEvent(MPEvent event) {
    events.add(event);
  }

  public synchronized void logScreen(MPEvent event) {
    screens.add(event);
  }

  public synchronized List<MPEvent> getLoggedEvents() {
    return Collections.unmodifiableList(new ArrayList<>(events));
  }

  public synchronized List<MPEvent> getLoggedScreens() {
    return Collections.unmodifiableList(new ArrayList<>(screens));
  }
}
