/*
 * Shows a developer preference screen built from R.xml.tweaks and reacts to two preference changes
 * while the screen is resumed. Choosing a single-content item type looks up a fixed story id,
 * fetches that story over the API and opens StoryDetailActivity for its key, then blanks the
 * preference so the same choice can be made again. Changing the server environment key makes
 * APIManager reload its host from preferences. The listener is registered in onResume and removed
 * in onPause, so changes made while the screen is paused are not acted on.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.util.Util;

import java.util.HashMap;

public class TweaksActivity extends PreferenceActivity {

    private static final String GALLERY_ID_KEY = "barcelona_single_content_item_type_photo_gallery";
    private static final String STORY_WITH_EMBEDDED_IMAGES_ID_KEY = "barcelona_single_content_item_type_story_embedded_images";
    private static final String STORY_WITH_FEATURED_GALLERY_ID_KEY = "barcelona_single_content_item_type_story_featured_gallery";
    private static final String STORY_WITH_FEATURED_IMAGE_ID_KEY = "barcelona_single_content_item_type_story_featured_image";
    private static final String STORY_WITH_FEATURED_VIDEO_ID_KEY = "barcelona_single_content_item_type_story_featured_video";
    private static final String STORY_WITH_NO_FEATURED_IMAGES_ID_KEY = "barcelona_single_content_item_type_story_no_features";
    /**
     * Maps each value the single-content preference can hold to the story id fetched for it; a
     * value with no entry, such as the blank written back after a choice, yields null and no
     * fetch.
     */
    private static final HashMap<String, String> storyTypeMap = new HashMap<>();

    static {
        storyTypeMap.put(STORY_WITH_FEATURED_IMAGE_ID_KEY, "03feb4f8-850f-4329-8215-3a68d2990af7");
        storyTypeMap.put(STORY_WITH_FEATURED_GALLERY_ID_KEY, "4281782c-6226-412b-9ef3-39193f3129e6");
        storyTypeMap.put(STORY_WITH_FEATURED_VIDEO_ID_KEY, "3916b131-4469-43b2-b790-2f25a0256975");
        storyTypeMap.put(STORY_WITH_EMBEDDED_IMAGES_ID_KEY, "3040c97b-c904-4a06-bac9-0cd863f00b70");
        storyTypeMap.put(STORY_WITH_NO_FEATURED_IMAGES_ID_KEY, "dc7c0d35-73d4-4a40-84c6-8607ed671e49");
        storyTypeMap.put(GALLERY_ID_KEY, "5ff2516f-7226-4ecf-b9e7-def83e630c3f");
    }

    /**
     * Created once in onCreate and reused, so unregistering in onPause removes the same instance
     * that onResume registered.
     */
    private PreferenceChangedListener preferenceChangedListener;

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceChangedListener = new PreferenceChangedListener();
        getFragmentManager().beginTransaction().replace(android.R.id.content, new TweaksFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Assigned here because the lifecycle runs onResume before onPause, which reads this field
        // to unregister.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangedListener);
    }

    private void getStory(String storyId) {
        // A null or empty id, such as a missing map entry, is ignored and no request is made.
        if (storyId != null && !storyId.isEmpty()) {
            // The callback runs on the background executor, so displayStory and its startActivity
            // call happen off the main thread; a failure is only logged.
            Futures.addCallback(APIManager.INSTANCE.fetchStory(storyId), new FutureCallback<Story>() {
                @Override
                public void onSuccess(Story result) {
                    displayStory(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("Didn't get story");
                }
            }, Util.BACKGROUND_EXECUTOR);
        }
    }

    private void displayStory(Story story) {
        Context context = BarcelonaApplication.getApplication().getApplicationContext();
        // Only the fetched story's key is used: the detail screen gets a database source for that
        // key in the single_stories collection, with 0 and an absent Optional as the remaining
        // arguments.
        Intent intent = StoryDetailActivity.createIntent(context, new StoryContentSource.DatabaseStoryContentSource(story.getKey(), "single_stories"), 0, Optional.absent());
        startActivity(intent);
    }

    public static class TweaksFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.tweaks);
        }
    }

    private class PreferenceChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String singleContentKey = getString(R.string.barcelona_tweak_single_content_item_type_key);
            String environmentKey = getString(R.string.barcelona_tweak_server_environment_key);

            if (singleContentKey.equalsIgnoreCase(key)) {
                getStory(storyTypeMap.get(sharedPreferences.getString(key, "")));
                // Blanking the preference after the lookup lets the same item type be chosen
                // again; if this write fires the listener again, the blank value maps to no id and
                // getStory does nothing.
                sharedPreferences.edit().putString(key, "").apply();
            }
            if (environmentKey.equalsIgnoreCase(key)) {
               //Environment changed...
                APIManager apiManager = APIManager.INSTANCE;
                // The host is re-read from preferences rather than taken from this callback, so
                // APIManager decides how the stored value becomes a host.
                apiManager.setHost(apiManager.getHostFromPreferences());
            }
        }
    }
}
