// Stand-in for Firebase Cloud Messaging's RemoteMessage (no registry serves it): a push message built from its
// data map and, when it has one, its notification part (title and body).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;
  private final Notification notification;

  public RemoteMessage(Map<String, String> data) {
    this(data, null);
  }

  public RemoteMessage(Map<String, String> data, Notification notification) {
    this.data = Collections.unmodifiableMap(new HashMap<>(data));
    this.notification = notification;
  }

  public Map<String, String> getData() {
    return data;
  }

  /** Null for a data-only message. */
  public Notification getNotification() {
    return notification;
  }

  public static class Notification {
    private final String title;
    private final String body;

    public Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }
}
