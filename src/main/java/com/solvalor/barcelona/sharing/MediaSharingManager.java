package com.solvalor.barcelona.sharing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Gallery;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.Util;

import java.net.URI;

// Handler for sharing text and images via intents
public class MediaSharingManager
{
    // youtube base url
    private static final String YOUTUBE_BASE_URL = "https://www.youtube.com/watch?v=";

    /**
     * Lazily created and not synchronized, so concurrent first calls could each build an instance;
     * the manager holds no state, so either one behaves the same.
     */
    private static MediaSharingManager instance;
    public static MediaSharingManager getInstance()
    {
        if(instance == null)
        {
            instance = new MediaSharingManager();
        }
        return instance;
    }

    public void shareStory(Context context, Story story)
    {
        shareContent(context, story, "story");
    }


    public void shareIndexContent(Context context, Content content)
    {
        shareContent(context, content, "category");
    }


    public void shareGallery(Context context, Gallery gallery)
    {
        shareContent(context, gallery, "gallery");
    }

    public void shareImage(Context context, Optional<Bitmap> shareImage, Optional<? extends Content>shareContainingContent)
    {
        shareImageContent(context, "gallery", shareImage, shareContainingContent);
    }

    public void shareVideo(Context context, Optional<? extends Content>shareContainingContent, Optional<URI> videoShareURI)
    {
        shareVideoContent(context, "video", shareContainingContent, videoShareURI);
    }

    public void shareApp(Context context)
    {
        shareGooglePlayStoreLink(context);
    }

    public void shareFeedback(Context context)
    {
        shareAppFeedback(context);
    }

    /**
     * An absent origin URL leaves the shared text as an empty string rather than skipping the
     * share.
     */
    public void shareContent(Context context, Content content, String contentLocation)
    {
        String sharedSubject = content.getHeadline();
        String contentId = content.getId();
        Optional<URI> originURL = content.getOriginURL();
        String sharedLink = "";

        if(originURL.isPresent())
        {
            sharedLink = originURL.get().toString();
        }

        performDetailedContentShare(context,
                                    sharedSubject,
                                    contentId,
                                    contentLocation,
                                    sharedLink);
    }

    // Share the containing content's link; the image itself is not attached
    private void shareImageContent(Context context, String contentLocation, Optional<Bitmap>shareImage, Optional<? extends Content>shareContainingContent)
    {
        // With no containing content every field stays empty, so the chooser still opens with a
        // subject of just the property name and an empty text.
        String contentId = "";
        String sharedSubject = "";
        String sharedLink = "";

        if(shareContainingContent.isPresent())
        {
            Optional<URI> originURL = shareContainingContent.get().getOriginURL();
            contentId = shareContainingContent.get().getId();

            if(originURL.isPresent())
            {
                sharedLink = originURL.get().toString();
            }
            sharedSubject = shareContainingContent.get().getHeadline();
        }

        performDetailedContentShare(context,
                                    sharedSubject,
                                    contentId,
                                    contentLocation,
                                    sharedLink);
    }

    // share content using the containing content's headline and a youtube link
    private void shareVideoContent(Context context, String contentLocation, Optional<? extends Content>shareContainingContent, Optional<URI> videoShareURI)
    {
        String contentId = "";
        String sharedSubject = "";

        if(shareContainingContent.isPresent())
        {
            // The returned origin URL is discarded; the video share uses videoShareURI instead.
            shareContainingContent.get().getOriginURL();
            contentId = shareContainingContent.get().getId();
            sharedSubject = shareContainingContent.get().getHeadline();
        }

        String videoURLString = "";
        String youtubeVideoLink = "";

        // The URI string is appended directly after the watch prefix, so it must be the bare video
        // id; a full URL would produce a doubled address.
        if(videoShareURI.isPresent())
        {
            videoURLString = videoShareURI.get().toString();
        }

        // youtube url and actual url
        youtubeVideoLink = String.format((java.util.Locale) null, "%s%s", YOUTUBE_BASE_URL, videoURLString);

        performVideoShare(context, sharedSubject, contentId, contentLocation, youtubeVideoLink);
    }

    // Build generic share intent for content
    private void performDetailedContentShare(Context context,
                                             String subject,
                                             String id,
                                             String location,
                                             String url)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Add subject for services like email that will use it, prefixed with the name of the property
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format((java.util.Locale) null, "%s: %s", StringRef.PROPERTY_NAME.get(), subject));

        sendIntent.putExtra(Intent.EXTRA_TEXT, url);

        // These two extras are not read by share targets; launchChooserIntent copies them into the
        // receiver intent for analytics.
        sendIntent.putExtra("article_id", id);
        sendIntent.putExtra("share_button_location", location);

        launchChooserIntent(context, sendIntent);
    }

    // share for video
    private void performVideoShare(Context context,
                                             String subject,
                                             String id,
                                             String location,
                                             String url)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Add subject for services like email that will use it, prefixed with the name of the property
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format((java.util.Locale) null, "%s: %s", StringRef.PROPERTY_NAME.get(), subject));

        sendIntent.putExtra(Intent.EXTRA_TEXT, url);

        sendIntent.putExtra("article_id", id);
        sendIntent.putExtra("share_button_location", location);

        launchChooserIntent(context, sendIntent);
    }

    // Build intent for application link on google play
    private void shareGooglePlayStoreLink(Context context)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Add subject for services like email
        String subjectFormatString = context.getResources().getString(R.string.share_app);
        // The share_app resource must contain one format placeholder for the property name.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(subjectFormatString, StringRef.PROPERTY_NAME.get()));

        // The prefix resource must hold one format placeholder that receives the package
        // identifier.
        String googlePlayUrl = String.format(context.getResources().getString(R.string.google_play_store_link_prefix), "com.example.dailynews");

        sendIntent.putExtra(Intent.EXTRA_TEXT, googlePlayUrl);

        launchChooserIntent(context, sendIntent);
    }

    // Build an email intent for sending app feedback
    private void shareAppFeedback(Context context)
    {
        // ACTION_SENDTO with a mailto: URI limits handlers to email apps.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);

        AppConfig appConfig = AppConfig.readCachedAppConfig();

        // The feedback address comes only from the cached app config; without that key no intent
        // is sent and the user sees a toast instead.
        if(appConfig.getKeys().containsKey("feedback_email"))
        {
            // The config is assumed to store the address as a String; any other type throws
            // here.
            String feedbackEmail = appConfig.getKeys().get("feedback_email");
            String[] emailAddresses = new String[] { feedbackEmail };

            sendIntent.setData(Uri.parse("mailto:" + feedbackEmail));

            // set email address in To: field
            sendIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);

            // set the subject
            String subjectFormatString = context.getResources().getString(R.string.app_feedback_subject);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(subjectFormatString, StringRef.PROPERTY_NAME.get()));

            // set the android app version
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("App Version: %s", Util.getAppVersion()));

            launchChooserIntent(context, sendIntent);
        }
        else
        {
            Toast.makeText(context, "An error occurred, please try again.", Toast.LENGTH_LONG).show();
        }
    }

    // Show the share chooser and report the chosen target to ShareChooserReceiver
    private void launchChooserIntent(Context context, Intent shareIntent)
    {
        // Our intent will be delivered to a receiver we control here, so we can ensure our analytics are sent right when it completes
        Intent completedIntent = new Intent(context, ShareChooserReceiver.class);

        // Copy data from the intent into this one to be sent back
        completedIntent.putExtra("article_id", shareIntent.getStringExtra("article_id"));
        completedIntent.putExtra("share_button_location", shareIntent.getStringExtra("share_button_location"));

        PendingIntent pendingIntent;
        // Mutable so the chooser can add the chosen component to the intent
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        // We use a BroadcastReceiver here so we don't start up another app when our task completes.
        pendingIntent = PendingIntent.getBroadcast(context, 0, completedIntent, pendingIntentFlags);

        // Generate the share chooser intent
        Intent chooser = Intent.createChooser(shareIntent, context.getResources().getString(R.string.sharingChooserHeader),
                pendingIntent.getIntentSender());

        // IMPORTANT: Without any flags, our function will be launched on the same TaskStack as the Activity currently in view
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // If nothing can handle the chooser the share is dropped silently apart from the log line;
        // the user gets no feedback.
        if (chooser.resolveActivity(context.getPackageManager()) != null)
        {
            context.startActivity(chooser);
        }
        else
        {
            Log.w("Unable to resolve an Activity capable of processing our content share intent");
        }
    }
}
