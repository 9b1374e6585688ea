package com.solvalor.barcelona.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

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

/**
 * Turns breaking-news data messages into a system notification that opens the story.
 */
public class BarcelonaMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BarcelonaMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> map = remoteMessage.getData();
        String storyID = map.get("story_id");

        // Only messages whose "breaking" value is exactly the string "true" and that carry a
        // non-empty story_id are shown. Everything else is dropped.
        if (Objects.equal(map.get("breaking"), "true") &&
                !Strings.isNullOrEmpty(storyID)) {

            RemoteStory remoteStory = new RemoteStory(storyID, RemoteStory.RemoteStoryKeyType.ID, true);
            Intent intent = StoryDetailActivity.createIntent(this,
                    new StoryContentSource.RemoteStoryContentSource(remoteStory),
                    0,
                    Optional.of(new BreakingNewsIndexNavigationContext()));

            // The request code comes from the clock so each notification gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes extras if codes match, and
            // FLAG_IMMUTABLE is required on newer Android releases.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    (int) System.currentTimeMillis(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The title and body come from the notification part of the message, not from the data
            // map.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Notification builtNotification = new NotificationCompat.Builder(this)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(getResources().getColor(R.color.notification_color))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // A fixed id of 0 means each new breaking story replaces the one already shown.
            notificationManager.notify(0, builtNotification);

        }
    }
}
