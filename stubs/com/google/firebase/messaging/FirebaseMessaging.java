// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (no registry serves it): no push service is
// reached; the subscribed topics are kept so they can be read back.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final Set<String> topics = new LinkedHashSet<>();

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  /**
   * This returns nothing, whereas the SDK returns a Task<Void>.
   */
  public synchronized void subscribeToTopic(String topic) {
    topics.add(topic);
  }

  public synchronized void unsubscribeFromTopic(String topic) {
    topics.remove(topic);
  }

  public synchronized Set<String> getSubscribedTopics() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
  }
}
