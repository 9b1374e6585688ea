/*
 * Turns an incoming Firebase data message that marks a story as breaking news into a system
 * notification that opens that story. onMessageReceived reads story_id and breaking from the data
 * map and builds a StoryDetailActivity intent with a breaking-news navigation context. It wraps
 * that intent in a PendingIntent and posts the notification on the breaking_news channel. On
 * Android 8 and later it creates that channel first. Messages that fail the check post nothing.
 */
package com.solvalor.barcelona.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.RemoteStory;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.analytics.BreakingNewsIndexNavigationContext;

import java.util.Map;

public class BarcelonaMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BarcelonaMessagingService";
    /**
     * The builder and the channel creation both use this id, and they must match for the
     * notification to show on Android 8 and later.
     */
    private static final String CHANNEL_ID = "breaking_news";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> map = remoteMessage.getData();
        String storyID = map.get("story_id");

        // Objects.equal copes with a missing key: a null value just fails the test. Only the exact
        // string "true" passes, so values like "TRUE" or "1" post nothing.
        if (Objects.equal(map.get("breaking"), "true") &&
                !Strings.isNullOrEmpty(storyID)) {

            // The story is requested by its id, which is the only key the message carries.
            RemoteStory remoteStory = new RemoteStory(storyID, RemoteStory.RemoteStoryKeyType.ID, true);
            // The 0 and the navigation context are passed through to
            // StoryDetailActivity.createIntent unchanged.
            Intent intent = StoryDetailActivity.createIntent(this,
                    new StoryContentSource.RemoteStoryContentSource(remoteStory),
                    0,
                    Optional.of(new BreakingNewsIndexNavigationContext()));

            // The request code is the current time in milliseconds cast to int, keeping the low 32
            // bits. Successive notifications therefore usually get separate PendingIntents instead
            // of FLAG_UPDATE_CURRENT rewriting the extras of an earlier one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    (int) System.currentTimeMillis(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The title and body come from the notification part of the message, not from the data
            // map; a data-only message has none and is titled "Breaking news".
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Notification builtNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(notification != null ? notification.getTitle() : getString(R.string.settings_breaking_news))
                    .setContentText(notification != null ? notification.getBody() : null)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(getResources().getColor(R.color.notification_color))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From Android 8 a notification is only posted on a channel that exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs on every qualifying message. Creating a channel that already exists
                // with the same values has no effect.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.settings_breaking_news), NotificationManager.IMPORTANCE_DEFAULT));
            }

            // Because the id is fixed at 0, a new breaking notification replaces one that is still
            // shown rather than stacking beside it.
            notificationManager.notify(0, builtNotification);

        }
    }
}
