/*
 * Sends app analytics events to mParticle, starting the mParticle SDK from keys in the stored app
 * configuration. initialize() must run once: it turns on Firebase Analytics collection, watches
 * the key-value store for app-config changes, and makes a first start attempt, and each later
 * change re-runs the attempt until one succeeds. logPageView and logAction gather attributes in an
 * ImmutableMap builder, add the shared fields from getCommonInfo, and hand them to logEvent. The
 * static prepare methods build the extra-data maps that callers pass into those logging methods.
 */
package com.solvalor.barcelona.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.keyvaluestore.ObjectChange;
import com.welvotec.keyvaluestore.StoreModified;
import com.welvotec.keyvaluestore.StoreModifiedListener;
import com.welvotec.library.logging.Log;
import com.mparticle.MPEvent;
import com.mparticle.MParticle;
import com.mparticle.MParticleOptions;
import com.mparticle.Session;
import com.mparticle.identity.IdentityApiRequest;
import com.mparticle.identity.MParticleUser;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Author;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Pointer;
import com.solvalor.barcelona.persistence.model.StoryTag;
import com.solvalor.barcelona.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AnalyticsManager {

    /**
     * Created eagerly by the static initializer below, so getInstance never returns null.
     */
    private static AnalyticsManager instance;

    /**
     * Has an empty body; calling it only forces the class to load, which runs the static
     * initializer if it has not run yet.
     */
    public static void create() {	}

    public static AnalyticsManager getInstance() {
        return instance;
    }

    static {
        instance = new AnalyticsManager();
    }

    /**
     * Content types missing from this table, Scroll and Other, get no page_type attribute in
     * logPageView.
     */
    private static final Map<EventContentType, String> PAGE_TYPE_FOR_CONTENT_TYPE = ImmutableMap.<EventContentType, String>builder()
            .put(EventContentType.Index, "category")
            .put(EventContentType.IndexClose, "category")
            .put(EventContentType.Story, "story")
            .put(EventContentType.StoryClose, "story")
            .put(EventContentType.ScrollingMedia, "gallery")
            .put(EventContentType.Photo, "photo")
            .put(EventContentType.Video, "video")
            .build();

    /**
     * Used by logAction when the action is not a social share; only "video" is mapped, to "story".
     */
    private static final Map<String, String> PAGE_TYPE_FOR_ACTION = ImmutableMap.<String, String>builder()
            .put("video", "story")
            .build();

    private boolean initialized = false;

    /**
     * Set only after MParticle.start returns without throwing, so start runs at most once even
     * though initializeMParticle re-runs on every app-config change. It is read and written only
     * in the fetch callback, which runs on the main-thread executor.
     */
    private boolean mParticleStarted = false;

    private AnalyticsManager() {
    }

    /**
     * Runs on the main-thread executor; once mParticle has started, the re-fetched config is
     * ignored.
     */
    private void appConfigDidChange() {
        initializeMParticle();
    }


    public void initialize(Context context) {
        // A second call throws IllegalStateException, so the store listener is registered only
        // once.
        Preconditions.checkState(!this.initialized, "initialize() called more than once");

        this.initialized = true;

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.setAnalyticsCollectionEnabled(true);

        DatabaseManager.sharedInstance().getKeyValueStore().addModificationListener(new StoreModifiedListener() {
            public void storeModified(StoreModified event) {
                boolean encounteredAppConfigChange = false;
                // Only a change to key "appConfiguration" in collection "app_config" counts; the
                // loop stops at the first match, so one store event schedules at most one retry
                // however many changes it holds.
                for (ObjectChange change : event.getChanges()) {
                    if (Objects.equal(change.getCollection(), "app_config") &&
                            Objects.equal(change.getKey(), "appConfiguration")) {
                        encounteredAppConfigChange = true;
                        break;
                    }
                }

                if (encounteredAppConfigChange) {
                    // The retry is posted to the main-thread executor rather than run on the
                    // listener's thread, keeping it on the same thread as the fetch callback.
                    BarcelonaApplication.getApplication().getMainThreadExecutor().execute(new Runnable() {
                        public void run() {
                            appConfigDidChange();
                        }
                    });
                }
            }
        });


        // First attempt; if no config is stored yet, the listener above retries once it arrives.
        initializeMParticle();
    }

    private void initializeMParticle() {
        try {
            // apply(null) returns a future of the optional config, and the callback runs on the
            // main-thread executor passed last. The outer catch handles exceptions thrown while
            // setting up the fetch itself.
            Futures.addCallback(AppConfig.asyncFunctionForFetchAppConfig().apply(null),
                new FutureCallback<Optional<AppConfig>>() {
                    public void onSuccess(Optional<AppConfig> appConfig) {
                        // With no config nothing starts and no error is logged; a later app-config
                        // change triggers a new attempt.
                        if (!appConfig.isPresent()) return;
                        if (mParticleStarted) return;
                        // Any Throwable from here on, including from the key lookups or
                        // MParticle.start, is sent to Crashlytics and logged, and mParticleStarted
                        // stays false.
                        try {
                            Map<String, String> configKeys = appConfig.get().getKeys();

                            String key = Util.mapGetOrThrow(configKeys, "mparticle_key");
                            String secret = Util.mapGetOrThrow(configKeys, "mparticle_secret");

                            BarcelonaApplication application = BarcelonaApplication.getApplication();
                            // Reads the server-environment setting, defaulting to "production"
                            // when unset.
                            String serverEnvironment = PreferenceManager.getDefaultSharedPreferences(application).getString(application.getString(R.string.barcelona_tweak_server_environment_key),
                                                                         "production");
                            MParticle.Environment environment = MParticle.Environment.Production;
                            // "development" or "staging", or any debug build, selects Development;
                            // for example a release build set to "production" uses Production,
                            // while a debug build set to "production" still uses Development.
                            if (serverEnvironment.equals("development") || serverEnvironment.equals("staging") || application.isDebugBuild()) {
                                environment = MParticle.Environment.Development;
                            }

                            Context appContext = BarcelonaApplication.getApplication().getApplicationContext();
                            // Starts mParticle with an empty identity request.
                            IdentityApiRequest request = IdentityApiRequest.withEmptyUser().build();
                            MParticleOptions options = MParticleOptions.builder(appContext)
                                    .credentials(key, secret)
                                    .androidIdEnabled(true)
                                    .identify(request)
                                    .environment(environment)
                                    .logLevel(MParticle.LogLevel.VERBOSE)
                                    .build();
                            MParticle.start(options);
                            mParticleStarted = true;
                        } catch (Throwable th) {
                            FirebaseCrashlytics.getInstance().recordException(th);
                            Log.exception(th, "Exception trying to start mParticle");
                        }
                    }

                    // Fetch failures are recorded the same way as start failures, and the flag
                    // stays false.
                    public void onFailure(Throwable th) {
                        FirebaseCrashlytics.getInstance().recordException(th);
                        Log.exception(th, "Exception trying to start mParticle");
                    }
                },
                BarcelonaApplication.getApplication().getMainThreadExecutor());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.exception(ex, "Exception trying to start mParticle");
        }
    }


    /**
     * Logs screen_view for Story and Index and page_scroll for Scroll; other content types build
     * the attributes but send nothing.
     */
    public void logPageView(NavigationContext navigation, EventContentType content, Optional<Map<String, String>> extraData) {

        try {
            // Without index context nothing is logged.
            if (!navigation.hasIndexContext()) return;

            ImmutableMap.Builder<String, String> pageViewMap = ImmutableMap.builder();

            if (null != PAGE_TYPE_FOR_CONTENT_TYPE.get(content)) {
                pageViewMap.put("page_type", PAGE_TYPE_FOR_CONTENT_TYPE.get(content));
            }

            // session_uuid is added only for Story and Index, and only when mParticle is running
            // and has a current session.
            if (content == EventContentType.Story || content == EventContentType.Index) {
                MParticle instance = MParticle.getInstance();
                if (null != instance) {
                    Session session = instance.getCurrentSession();
                    if (null != session) {
                        pageViewMap.put("session_uuid", session.getSessionUUID());
                    }
                }
            }

            if (content == EventContentType.Index) {
                // Uses the first section path component, lower-cased with spaces replaced by
                // hyphens, so "Top Stories" becomes "top-stories". An empty path list throws here,
                // and the catch below logs it with no event sent.
                pageViewMap.put("main_category", navigation.getSectionPathComponents().get(0).toLowerCase().replace(" ", "-"));
            }

            // Extra data and common info are added after the fixed keys; Guava's builder throws on
            // build when a key repeats, so an extra key such as page_type that collides with one
            // already put makes logEvent drop the event.
            if (extraData.isPresent() ) {
                pageViewMap.putAll(extraData.or(ImmutableMap.of()));
            }

            pageViewMap.putAll(getCommonInfo());

            if (content == EventContentType.Story || content == EventContentType.Index) {
                logEvent("screen_view", MParticle.EventType.Navigation, pageViewMap);
            } else if (content == EventContentType.Scroll) {
                logEvent("page_scroll", MParticle.EventType.Other, pageViewMap);
            }
        } catch (Exception ex) {
            Log.e("Exception thrown while logging page view", ex);
        }
    }

    /**
     * Other and Social types go through logEvent, and every other type is sent with logScreen. Any
     * exception, such as a duplicate key while building the map, is caught and logged and the
     * event is dropped.
     */
    private void logEvent(String eventName, MParticle.EventType eventType, ImmutableMap.Builder<String, String> builder) {
        try {
            MPEvent event = new MPEvent.Builder(eventName, eventType)
                    .info(builder.build())
                    .build();
            if (eventType == MParticle.EventType.Other || eventType == MParticle.EventType.Social) {
                MParticle.getInstance().logEvent(event);
            } else {
                MParticle.getInstance().logScreen(event);
            }
        } catch (Exception ex) {
            Log.e("Exception thrown while logging article view" + ex);
        }
    }

    /**
     * Builds the attributes shared by every event: brand, device_type, division when the resource
     * lookup is non-null, MPID when mParticle has a current user, and fixed platform, version and
     * anonymous user-status values. Callers copy the returned map into their builders with putAll.
     */
    private HashMap<String, String> getCommonInfo() {

        HashMap<String, String> map = new HashMap<>();

        map.put("brand", BarcelonaApplication.getApplication().getResources().getString(R.string.app_presentation_name));
        // Devices without a phone radio are reported as tablets
        map.put("device_type", (((TelephonyManager) BarcelonaApplication.getApplication().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ?
                "native-tablet" : "native-mobile"));
        if (null != getDivision()) {
            map.put("division", getDivision());
        }
        MParticle instance = MParticle.getInstance();
        if (null != instance) {
            MParticleUser currentUser = instance.Identity().getCurrentUser();
            if (null != currentUser) {
                map.put("MPID", Long.toString(currentUser.getId()));
            }
        }
        map.put("platform", "Android");
        map.put("platform_version", "6.3.6");
        map.put("user_status", "anonymous");

        return map;
    }

    /**
     * Adds page_type first, then the extra data, then the common info, and logs under the action
     * name with the given event type.
     */
    public void logAction(String action, MParticle.EventType eventType, Optional<Map<String, String>> extraData) {
        try {
            ImmutableMap.Builder<String, String> actionMap = ImmutableMap.builder();

            // A social share takes page_type from the extra data's share_button_location when
            // present; any other action uses the table, so "video" gets "story" and unmapped
            // actions get none.
            if (action.equals("social_share") && extraData.isPresent()) {
                String shareButtonLocation = extraData.get().get("share_button_location");
                if (null != shareButtonLocation ) {
                    actionMap.put("page_type", shareButtonLocation);
                }
            } else if (null != PAGE_TYPE_FOR_ACTION.get(action)) {
                actionMap.put("page_type", PAGE_TYPE_FOR_ACTION.get(action));
            }

            if (extraData.isPresent() ) {
                actionMap.putAll(extraData.or(ImmutableMap.of()));
            }

            actionMap.putAll(getCommonInfo());

            logEvent(action, eventType, actionMap);
        } catch (Exception ex) {
            Log.e("Exception thrown while logging article view", ex);
        }
    }

    /**
     * Same as the three-argument form with no extra data.
     */
    public void logPageView(NavigationContext context, EventContentType eventType) {
        logPageView(context, eventType, Optional.absent());
    }

    /**
     * Read from the division_name string resource on each call.
     */
    public static String getDivision() {
        return BarcelonaApplication.getApplication().getResources().getString(R.string.division_name);
    }

    /**
     * Returns an empty map when the story has no content; otherwise fills story attributes for use
     * as extra data, with is_push_notification recording the given flag.
     */
    public static HashMap<String, String> prepareStoryData(StoryContentSource.LoadedStory loadedStory, boolean isPushNotification) {
        Boolean originatingProperty;
        HashMap<String, String> data = new HashMap<>();

        Content content = loadedStory.getStory().getContent();
        if (null != content) {
            // Date.toInstant needs API level 26 (O), so on older devices publish_timestamp, in
            // epoch seconds, is omitted; it is also omitted when no publish date is present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if ((content.getPublishedOn().isPresent())) {
                    DateTime publishedOn = content.getPublishedOn().get();
                    data.put("publish_timestamp", Long.toString(publishedOn.toDate().toInstant().getEpochSecond()));
                }
            }

            // originating_property is false for Pointer content and true otherwise.
            originatingProperty = !(content instanceof Pointer);
            // The category name is written first and replaced by the slug when one exists.
            data.put("main_category", content.getMainCategory().getName());
            if (content.getMainCategory().getSlug().isPresent()) {
                data.put("main_category", content.getMainCategory().getSlug().get());
            }
            data.put("originating_property", String.valueOf(originatingProperty));
            Optional<String> projectType = content.getProjectType();
            if (projectType.isPresent()) {
                data.put("project_type", projectType.get());
            }
            Optional<Boolean> isMetered = content.getMeteredContent();
            // Missing metered or wire flags are sent as "false".
            data.put("metered_content", isMetered.isPresent() ? isMetered.get().toString() : "false");
            Optional<String> sponsorName = content.getSponsorName();
            if (sponsorName.isPresent()) {
                data.put("sponsor_name", sponsorName.get());
            }
            Optional<String> wireAuthors = content.getWireAuthors();
            if (wireAuthors.isPresent()) {
                data.put("wire_authors", wireAuthors.get());
            }
            Optional<Boolean> isWire = content.getWireContent();
            data.put("wire_content", isWire.isPresent() ? isWire.get().toString() : "false");
            data.put("article_id", content.getId());
            List<String> authors = new ArrayList<>();
            for (Author author : content.getAuthors()) {
                authors.add(author.getName());
            }
            // Author names are joined with commas and no spaces, skipping nulls, giving "A,B".
            // Tags below are joined with ", ", giving "x, y"; article_tags is omitted when tags
            // are absent and is empty when the list is empty.
            data.put("article_authors", Joiner.on(",").skipNulls().join(authors));

            Optional<List<StoryTag>> tags = content.getTags();
            StringBuilder sb = new StringBuilder();

            if (tags.isPresent()) {
                for (StoryTag  tag : tags.get()) {
                    String slug = tag.getSlug();
                    if (sb.length() > 0) {
                        slug = ", " + slug;
                    }
                    sb.append(slug);
                }
                data.put("article_tags", sb.toString());
            }

            data.put("is_push_notification", String.valueOf(isPushNotification));
        }

        return data;
    }

    /**
     * Returns an empty map when the story has no content. The same scroll percentage fills both
     * the story and page percentages.
     */
    public static HashMap<String, String> prepareScrollData(StoryContentSource.LoadedStory loadedStory, Date startTime,
                                                            int scrollPercentage, long duration) {
        HashMap<String, String> data = new HashMap<>();

        Content content = loadedStory.getStory().getContent();
        if (null != content) {
            data.put("page_type", "story");
            data.put("article_id", content.getId());
            // duration is earlier active time in ms, added to time since startTime, in whole
            // seconds. Example: 5000 + 70000 ms gives 75 s, sent as "75".
            data.put("active_time_on_page", String.valueOf((duration + (new Date().getTime() - startTime.getTime())) / 1000));
            data.put("percentage_of_story_viewed", String.valueOf(scrollPercentage));
            data.put("percentage_of_page_viewed", String.valueOf(scrollPercentage));
        }

        return data;
    }

    /**
     * Category-page counterpart of prepareScrollData: it needs no story and always sets page_type
     * to "category".
     */
    public static HashMap<String, String> prepareSectionScrollData(Date startTime, int scrollPercentage, long duration) {
        HashMap<String, String> data = new HashMap<>();

        data.put("page_type", "category");
        // Same whole-seconds rule as prepareScrollData: 125000 ms total is sent as "125".
        data.put("active_time_on_page", String.valueOf((duration + (new Date().getTime() - startTime.getTime())) / 1000));
        data.put("percentage_of_page_viewed", String.valueOf(scrollPercentage));

        return data;
    }
}
