/*
 * Logs each Firebase token refresh to the Android log and to the library logger. The token itself
 * only goes to the superclass.
 */
package com.solvalor.barcelona.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class BarcelonaInstanceIdService extends FirebaseMessagingService {
    /**
     * Math.min(23, 26) is 23, so the tag is the first 23 of the name's 26 characters, which keeps
     * it within Android's log-tag length limit.
     */
    private static final String TAG = "BarcelonaInstanceIdService".substring(0, Math.min(23, 26));

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token itself is kept out of the logs
        String message = "Refreshed token";
        Log.d(TAG, message);
        com.welvotec.library.logging.Log.d("%s", message);
    }
}
