// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (no registry serves it): a plain
// android.app.Service whose message and token callbacks subclasses override; no push service calls them here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  public void onNewToken(String token) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
