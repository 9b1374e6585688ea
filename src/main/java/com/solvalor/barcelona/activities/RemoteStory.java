/*
 * Serializable value naming a story to fetch remotely, keyed by either an ID or a URL, with a flag
 * for whether it came from a push notification. MainActivity builds one from push extras with an
 * ID key.
 */
package com.solvalor.barcelona.activities;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class RemoteStory implements Serializable {

    public RemoteStory() {
    }

    @NonNull
    String remoteStoryKey;

    @NonNull
    RemoteStoryKeyType remoteStoryKeyType;

    /**
     * Boxed, so it stays null for instances built with the no-argument constructor.
     */
    @NonNull
    Boolean isPushNotification;

    public RemoteStory(@NonNull final String remoteStoryKey, @NonNull final RemoteStoryKeyType remoteStoryKeyType, @NonNull final Boolean isPushNotification) {
        this.remoteStoryKey = remoteStoryKey;
        this.remoteStoryKeyType = remoteStoryKeyType;
        this.isPushNotification = isPushNotification;
    }

    public enum RemoteStoryKeyType {ID, URL}

    public String getRemoteStoryKey() {
        return remoteStoryKey;
    }

    public RemoteStoryKeyType getRemoteStoryKeyType() {
        return remoteStoryKeyType;
    }

    public Boolean getIsPushNotification() { return isPushNotification; }
}
