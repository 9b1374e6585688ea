/*
 * Builds and hosts the story detail screen. createIntent packs the content source, category depth
 * and optional parent navigation context into extras. onCreate reads them back under the same
 * keys, creates the fragment, sets up the toolbar from that fragment and then places the fragment
 * in the container. Menu items other than Up are passed on to the fragment.
 */
package com.solvalor.barcelona.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.analytics.AbstractNavigationContext;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.StoryDetailFragment;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.util.Util;

/**
 * Shows one story in a StoryDetailFragment under a toolbar with Up. The intent extras use the
 * fragment's keys, so they are passed on to the fragment unchanged.
 */
public class StoryDetailActivity extends BarcelonaActivity {

    private StoryDetailFragment storyDetailFragment;

    /**
     * The content source travels as a Serializable extra and is cast back in onCreate, so whatever
     * source is passed here must survive serialization.
     */
    public static Intent createIntent(Context context, StoryContentSource storyContentSource, int categoryDepth, Optional<NavigationContext> parentNavigationContext) {
        Intent intent = new Intent(context, StoryDetailActivity.class);
        intent.putExtra(StoryDetailFragment.STORY_CONTENT_SOURCE, storyContentSource);
        intent.putExtra(StoryDetailFragment.CATEGORY_DEPTH_INTENT_KEY, categoryDepth);
        AbstractNavigationContext.addParentNavigationContextToIntent(intent, parentNavigationContext);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());
        setContentView(R.layout.activity_story_detail);

        // The window background is the configured app background colour, run with black through
        // Util.swapColoursForMode.
        getWindow().getDecorView().setBackgroundColor(Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get(), Color.BLACK));

        Intent intent = getIntent();
        // A missing depth extra becomes 0, and a missing parent context becomes Optional.absent()
        // through fromNullable.
        storyDetailFragment = StoryDetailFragment.newFragment(
                (StoryContentSource) intent.getSerializableExtra(StoryDetailFragment.STORY_CONTENT_SOURCE),
                intent.getIntExtra(StoryDetailFragment.CATEGORY_DEPTH_INTENT_KEY, 0),
                Optional.fromNullable((NavigationContext) intent.getSerializableExtra(NavigationContext.INTENT_KEY_PARENT)));

        // Runs after the fragment exists, because the masthead visibility is asked of it, and
        // before the transaction, so the fragment is asked before it is attached.
        configureToolbar();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, such as one restored after
        // recreation, so the container ends up holding only the new one.
        transaction.replace(R.id.activity_story_detail_fragment_container, storyDetailFragment, storyDetailFragment.getBarcelonaFragmentTag());
        transaction.commit();
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finished " + this.getClass().getName());
    }

    /**
     * The fragment handles the story's own menu items.
     */
    @Override
    public void menuItemClicked(MenuItem menuItem) {
        storyDetailFragment.menuItemClicked(menuItem);
    }

    private void configureToolbar() {
        BarcelonaToolbarContainer toolbarContainer = findViewById(R.id.activity_story_detail_toolbar_wrapper);
        toolbarContainer.setMastheadVisible(storyDetailFragment.shouldShowMasthead());

        BarcelonaToolbar toolbar = toolbarContainer.findViewById(R.id.barcelona_toolbar);
        // If the toolbar is not found, no support action bar is set, and the title and Up arrow
        // stay unconfigured.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The empty title keeps the activity label from showing in the toolbar, and the Up
                // arrow is enabled and then tinted.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                Util.tintToolbarBackButton(actionBar, this);
            }
        }
    }
}
