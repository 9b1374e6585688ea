/*
 * Drives the app end to end under Robolectric against a local news server: each test points
 * APIManager at the server, builds activities from real intents, and waits with TestApp.idleUntil
 * for asynchronous loads before checking views. Screens are chained by reading the intent a tap
 * recorded and building the next activity from it, since Robolectric records started activities
 * instead of launching them. The helpers launchApp and tapRowsUntilStarted hold the shared steps:
 * starting from the launcher, and finding a list row that opens a given screen.
 */
package com.solvalor.barcelona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.messaging.RemoteMessage;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.MainActivity;
import com.solvalor.barcelona.activities.PagingMediaActivity;
import com.solvalor.barcelona.activities.RemoteStory;
import com.solvalor.barcelona.activities.ScrollingMediaActivity;
import com.solvalor.barcelona.activities.SettingsWebViewActivity;
import com.solvalor.barcelona.activities.SplashScreenActivity;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.activities.dynamic.SectionPresentationSource;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.firebase.BarcelonaMessagingService;
import com.solvalor.barcelona.fragments.IndexFragment;
import com.solvalor.barcelona.fragments.NavigableWebFragment;
import com.solvalor.barcelona.fragments.SectionsFragment;
import com.solvalor.barcelona.fragments.SettingsFragment;
import com.solvalor.barcelona.fragments.StoryDetailFragment;
import com.solvalor.barcelona.mediaDetail.ContentMediaSource;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import newsapi.NewsApiServer;

/**
 * The app as Android starts it (the manifest's application and launcher), against the stand-in
 * news server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * A new server for each test; its base URL becomes the app's host.
     */
    private NewsApiServer server;

    @Before
    public void pointTheAppAtTheStandInServer() throws Exception {
        server = NewsApiServer.start();
        // Set before any activity is built, so the screens the tests launch load from this server.
        APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "test-api-key"));
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    /**
     * Builds MainActivity from the launcher intent the manifest declares, and returns only once
     * its container holds the index fragment.
     */
    private static MainActivity launchApp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The application Robolectric created must be the manifest's application class.
        assertTrue(app instanceof BarcelonaApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume, so the activity is resumed on return.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The splash screen opens on top of the main screen, which loads the main section's index.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The index arrives through an asynchronous load, so the helper idles until the fragment
        // is in the container.
        TestApp.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.activity_main_fragment_container) instanceof IndexFragment);
        return activity;
    }

    /** Taps the list's rows in turn, each laid out on screen, until the (skip + 1)th one that starts an activity of the given class. */
    private static Intent tapRowsUntilStarted(Activity activity, final RecyclerView list, Class<?> started, int skip) throws InterruptedException {
        // Waits until the adapter holds more than two rows before scanning, so the scan starts on
        // a filled list.
        TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling alone does not lay out rows here; measuring and laying out at a fixed 1080
            // by 1920 size binds the row at position i so its view holder can be found.
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A null holder means the row was not laid out; that row is skipped.
            if (row != null) {
                row.itemView.performClick();
                // getNextStartedActivity removes the recorded intent, so each tap's intent is
                // checked once, and a tap that starts nothing gives null.
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())
                        && skip-- == 0) {
                    return intent;
                }
            }
        }
        // Reached when every row has been tried without the wanted start, which fails the test.
        throw new AssertionError("no row started " + started);
    }

    @Test
    public void launcherResumesMainActivityWithItsThreeTabsAndTheMainIndex() throws Exception {
        MainActivity activity = launchApp();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());

        BottomNavigationView tabBar = activity.findViewById(R.id.activity_main_tab_bar);
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        Menu tabs = tabBar.getMenu();
        // Exactly three items, in the order newsfeed, sections, settings, with the newsfeed
        // checked at launch.
        assertEquals(3, tabs.size());
        assertEquals(R.id.tab_bar_newsfeed, tabs.getItem(0).getItemId());
        assertEquals(R.id.tab_bar_sections, tabs.getItem(1).getItemId());
        assertEquals(R.id.tab_bar_settings, tabs.getItem(2).getItemId());
        assertTrue(tabs.getItem(0).isChecked());

        // The dynamic controller hides the status view once the index is in place, under the masthead.
        assertEquals(StatusView.Status.HIDDEN, ((StatusView) activity.findViewById(R.id.activity_main_status_view)).getStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcelona_toolbar_container_masthead_image_view).getVisibility());
    }

    @Test
    public void inDarkModeTheStatusBarIconsAreLightAndARotationKeepsTheSectionsTab() throws Exception {
        // The app follows the battery saver into dark mode.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        final MainActivity activity = launchApp();
        // A black status bar with the light-status-bar flag cleared, so its icons are drawn light.
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        BottomNavigationView tabBar = activity.findViewById(R.id.activity_main_tab_bar);
        tabBar.setSelectedItemId(R.id.tab_bar_sections);
        TestApp.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.activity_main_fragment_container) instanceof SectionsFragment);
        // Adding the land qualifier and passing the new configuration to onConfigurationChanged
        // acts as a rotation that the activity handles without being rebuilt.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        // After the change, the sections fragment is still in the container and its tab is still
        // checked.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.activity_main_fragment_container) instanceof SectionsFragment);
        assertTrue(tabBar.getMenu().findItem(R.id.tab_bar_sections).isChecked());
    }

    @Test
    public void tappingAStoryOfTheIndexOpensStoryDetailActivityWithTheStory() throws Exception {
        MainActivity activity = launchApp();
        RecyclerView list = activity.getFragmentManager().findFragmentByTag(IndexFragment.TAG).getView().findViewById(R.id.storyListView);
        // With skip 0 the first row that opens a story is taken; rows that open other screens,
        // such as galleries, are passed over.
        Intent intent = tapRowsUntilStarted(activity, list, StoryDetailActivity.class, 0);

        // The intent recorded from the tap is replayed into a new activity, carrying the story's
        // extras.
        StoryDetailActivity storyActivity = Robolectric.buildActivity(StoryDetailActivity.class, intent).setup().get();
        final StoryDetailFragment fragment = (StoryDetailFragment) storyActivity.getFragmentManager().findFragmentById(R.id.activity_story_detail_fragment_container);
        assertNotNull(fragment);
        // A story tapped in the main index reaches its fragment with depth 1 in the arguments.
        assertEquals(1, fragment.getArguments().getInt(StoryDetailFragment.CATEGORY_DEPTH_INTENT_KEY));
        // The fragment reads the story that the index stored.
        TestApp.idleUntil(() -> ((StatusView) fragment.getView().findViewById(R.id.fragment_story_detail_no_content_view)).getStatus() == StatusView.Status.HIDDEN);
    }

    @Test
    public void aSectionOfTheSectionsTabOpensItsIndexUnderItsTitle() throws Exception {
        final MainActivity activity = launchApp();
        BottomNavigationView tabBar = activity.findViewById(R.id.activity_main_tab_bar);
        // Selecting the item switches the container to the sections fragment, as a tap on the tab
        // would.
        tabBar.setSelectedItemId(R.id.tab_bar_sections);
        TestApp.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.activity_main_fragment_container) instanceof SectionsFragment);
        RecyclerView list = activity.findViewById(R.id.fragment_sections_recycler_view);
        Intent intent = tapRowsUntilStarted(activity, list, DynamicPresentationActivity.class, 0);

        final DynamicPresentationActivity sectionActivity = Robolectric.buildActivity(DynamicPresentationActivity.class, intent).setup().get();
        // The section's index is attached after its load, so the test waits for it before reading
        // the title.
        TestApp.idleUntil(() -> sectionActivity.getFragmentManager().findFragmentById(R.id.activity_dynamic_presentation_fragment_container) instanceof IndexFragment);
        IndexFragment index = (IndexFragment) sectionActivity.getFragmentManager().findFragmentById(R.id.activity_dynamic_presentation_fragment_container);
        TextView title = sectionActivity.findViewById(R.id.barcelona_toolbar_container_title_text_view);
        assertEquals(View.VISIBLE, title.getVisibility());
        // Both sides are upper-cased, so only the letters, not their case, have to match.
        assertEquals(index.getToolbarTitle().get().toUpperCase(), title.getText().toString().toUpperCase());
        assertEquals(StatusView.Status.HIDDEN, ((StatusView) sectionActivity.findViewById(R.id.activity_dynamic_presentation_status_view)).getStatus());
    }

    @Test
    public void sectionSourcesShowTheErrorForAMissingSectionAndReloadOnRetry() throws Exception {
        launchApp();
        // A section id the server does not know ends in the error status, while the toolbar still
        // shows the source's own title.
        Intent intent = DynamicPresentationActivity.newIntent(RuntimeEnvironment.getApplication(),
                new SectionPresentationSource("no-such-section", "Gone", Optional.<String>absent(), new AdPathParams(), 0, Optional.<String>absent()));
        final DynamicPresentationActivity activity = Robolectric.buildActivity(DynamicPresentationActivity.class, intent).setup().get();
        final StatusView statusView = activity.findViewById(R.id.activity_dynamic_presentation_status_view);
        TestApp.idleUntil(() -> statusView.getStatus() == StatusView.Status.ERROR);
        // The title comes from the source, so it is shown even though the load failed.
        assertEquals("GONE", ((TextView) activity.findViewById(R.id.barcelona_toolbar_container_title_text_view)).getText().toString().toUpperCase());

        // A source that names its list needs no lookup; Retry reloads through the same controller.
        intent = DynamicPresentationActivity.newIntent(RuntimeEnvironment.getApplication(),
                new SectionPresentationSource("no-such-section", "Sports", Optional.<String>absent(), new AdPathParams(), 0, Optional.of("sports")));
        final DynamicPresentationActivity listActivity = Robolectric.buildActivity(DynamicPresentationActivity.class, intent).setup().get();
        TestApp.idleUntil(() -> listActivity.getFragmentManager().findFragmentById(R.id.activity_dynamic_presentation_fragment_container) instanceof IndexFragment);
        final StatusView listStatusView = listActivity.findViewById(R.id.activity_dynamic_presentation_status_view);
        // Retry sets LOADING at once; the reload then finishes asynchronously and hides the
        // status.
        listStatusView.findViewById(R.id.no_content_view_button_reload).performClick();
        assertEquals(StatusView.Status.LOADING, listStatusView.getStatus());
        TestApp.idleUntil(() -> listStatusView.getStatus() == StatusView.Status.HIDDEN);
    }

    @Test
    public void aMarketsLinkOpensAsAWebPage() throws Exception {
        String url = "https://qa.newsapp.example/markets";
        Intent intent = DynamicPresentationActivity.newIntent(RuntimeEnvironment.getApplication(), new URLPresentationSource(url, Optional.absent()));
        final DynamicPresentationActivity activity = Robolectric.buildActivity(DynamicPresentationActivity.class, intent).setup().get();
        // A URL source shows the navigable web fragment, whose web view loads the URL unchanged.
        TestApp.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.activity_dynamic_presentation_fragment_container) instanceof NavigableWebFragment);
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.fragment_navigable_web_webview)).getLastLoadedUrl());
    }

    @Test
    public void aStoryLinkNotStoredYetLoadsFromTheServerAlsoWhenAPointerIsAsked() throws Exception {
        // Loads a story by URL straight through the content source, with no activity; passing true
        // is the call that also asks for a pointer, and the story must still come from the server.
        final ListenableFuture<StoryContentSource.LoadedStory> loaded = new StoryContentSource.RemoteStoryContentSource(new RemoteStory(
                server.getBaseUrl() + "/news/local/storm-brings-heavy-snow/", RemoteStory.RemoteStoryKeyType.URL, false)).loadStory(true);
        TestApp.idleUntil(loaded::isDone);
        // The server maps that URL to the story whose content key is story-storm.
        assertEquals("story-storm", loaded.get().getStoryContentKey());
    }

    @Test
    public void aBreakingNewsPushShowsANotificationThatOpensTheStory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // create() runs the service's onCreate only; messages are handed to onMessageReceived
        // directly.
        BarcelonaMessagingService service = Robolectric.buildService(BarcelonaMessagingService.class).create().get();

        // Only a breaking message with a story id is shown.
        service.onMessageReceived(new RemoteMessage(ImmutableMap.of("breaking", "false", "story_id", "story-storm"),
                new RemoteMessage.Notification("Not breaking", "")));
        service.onMessageReceived(new RemoteMessage(ImmutableMap.of("breaking", "true", "story_id", ""),
                new RemoteMessage.Notification("No story", "")));
        // Neither the non-breaking message nor the breaking one with an empty story id posts a
        // notification.
        assertEquals(0, shadowOf(notificationManager).size());

        service.onMessageReceived(new RemoteMessage(ImmutableMap.of("breaking", "true", "story_id", "story-storm"),
                new RemoteMessage.Notification("Breaking news", "Storm brings heavy snow to the city")));
        // The single notification posted so far is at index 0.
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("Breaking news", shadowOf(notification).getContentTitle().toString());
        // The channel the notification names must exist on the manager.
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        // The content intent is a PendingIntent; its saved intent names the screen a tap opens.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StoryDetailActivity.class.getName(), intent.getComponent().getClassName());

        // Tapping it opens the story, fetched by its id, without the main screen having run.
        StoryDetailActivity storyActivity = Robolectric.buildActivity(StoryDetailActivity.class, intent).setup().get();
        final StoryDetailFragment fragment = (StoryDetailFragment) storyActivity.getFragmentManager().findFragmentById(R.id.activity_story_detail_fragment_container);
        // The story is fetched by its id, so the test waits for the no-content view to be hidden.
        TestApp.idleUntil(() -> ((StatusView) fragment.getView().findViewById(R.id.fragment_story_detail_no_content_view)).getStatus() == StatusView.Status.HIDDEN);

        // A data-only message has no notification part of its own.
        service.onMessageReceived(new RemoteMessage(ImmutableMap.of("breaking", "true", "story_id", "story-storm")));
        // With no notification part of its own, the title falls back to the app's breaking-news
        // string.
        assertEquals(app.getString(R.string.settings_breaking_news),
                shadowOf(shadowOf(notificationManager).getNotification(0)).getContentTitle().toString());
    }

    @Test
    public void aGalleryOfTheIndexOpensTheListThenThePagerAtTheTappedImage() throws Exception {
        MainActivity activity = launchApp();
        RecyclerView list = activity.getFragmentManager().findFragmentByTag(IndexFragment.TAG).getView().findViewById(R.id.storyListView);
        // The first row that opens the gallery list, rather than a story.
        Intent intent = tapRowsUntilStarted(activity, list, ScrollingMediaActivity.class, 0);

        ScrollingMediaActivity galleryActivity = Robolectric.buildActivity(ScrollingMediaActivity.class, intent).setup().get();
        RecyclerView mediaList = galleryActivity.findViewById(R.id.recyclerView);
        // The second image row opens the pager at the gallery's second image.
        intent = tapRowsUntilStarted(galleryActivity, mediaList, PagingMediaActivity.class, 1);

        // Built from the intent recorded for the second image row, so it carries the tapped
        // position.
        PagingMediaActivity pagingActivity = Robolectric.buildActivity(PagingMediaActivity.class, intent).setup().get();
        final ViewPager pager = pagingActivity.findViewById(R.id.activity_media_detail_view_pager);
        TestApp.idleUntil(() -> pager.getAdapter() != null);
        // The gallery has three images and the pager opens at index 1, shown one-based as "2 of
        // 3".
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 3", ((TextView) pagingActivity.findViewById(R.id.activity_media_detail_item_indicator_text_view)).getText().toString());
    }

    @Test
    public void thePagerShowsTheErrorWhenItsGalleryFailsToLoadAndRetryLoadsIt() throws Exception {
        // The media source names the gallery and the list id of the local section, in the format
        // the database stores section lists under.
        String localSection = DatabaseManager.sharedInstance().getFormattedSectionListId("local");
        // Opened directly, without launching MainActivity, so nothing has stored the local section
        // yet.
        Intent intent = PagingMediaActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), 0,
                new ContentMediaSource("gallery-snow", localSection), Optional.absent());
        PagingMediaActivity activity = Robolectric.buildActivity(PagingMediaActivity.class, intent).setup().get();
        final StatusView statusView = activity.findViewById(R.id.activity_media_detail_no_content_view);
        // The gallery is not stored yet, so its load fails.
        TestApp.idleUntil(() -> statusView.getStatus() == StatusView.Status.ERROR);
        View retry = statusView.findViewById(R.id.no_content_view_button_reload);
        // Retry is offered in the error state.
        assertTrue(retry.isShown());

        // Once the section holding it is stored, Retry shows the gallery.
        APIManager.INSTANCE.fetchIndexForSectionByListId("local", 0).get();
        // The fetch above is awaited with get(), so the section is stored before Retry reloads.
        retry.performClick();
        final ViewPager pager = activity.findViewById(R.id.activity_media_detail_view_pager);
        // The retry loads asynchronously, so the test waits for both the adapter and the hidden
        // status.
        TestApp.idleUntil(() -> pager.getAdapter() != null && statusView.getStatus() == StatusView.Status.HIDDEN);
        // Opened at position 0, so the indicator reads "1 of 3".
        assertEquals("1 of 3", ((TextView) activity.findViewById(R.id.activity_media_detail_item_indicator_text_view)).getText().toString());
    }

    @Test
    public void theFaqRowOfTheSettingsTabOpensTheFaqPageStyledByTheStylesheet() throws Exception {
        final MainActivity activity = launchApp();
        ((BottomNavigationView) activity.findViewById(R.id.activity_main_tab_bar)).setSelectedItemId(R.id.tab_bar_settings);
        // Selecting the settings tab swaps the container to the settings fragment after a wait.
        TestApp.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.activity_main_fragment_container) instanceof SettingsFragment);
        // The FAQ is the first row that opens a web page.
        Intent intent = tapRowsUntilStarted(activity, activity.findViewById(R.id.fragment_settings_recycler_view), SettingsWebViewActivity.class, 0);

        SettingsWebViewActivity page = Robolectric.buildActivity(SettingsWebViewActivity.class, intent).setup().get();
        // The page takes its toolbar title from the row that opened it.
        assertEquals("FAQ", ((TextView) page.findViewById(R.id.barcelona_toolbar_container_title_text_view)).getText().toString());
        // The page is loaded as HTML data with a base URL, so the test reads the markup handed to
        // the web view.
        String html = shadowOf((WebView) page.findViewById(R.id.activity_settings_web_view_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Frequently asked questions</h1>"));
        assertTrue(html.contains("Barcelona News sends a notification"));
        // The stylesheet's rule appears in that markup, which shows it was merged into the page.
        assertTrue(html.contains("font-family: sans-serif;"));
    }
}
