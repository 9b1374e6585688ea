/*
 * Hosts one IndexFragment that lists stories for either a tag or a category, chosen from the
 * launching intent. The static factories put the tag or category, a category depth and any parent
 * navigation context into the intent. onCreate reads these back and sets up the toolbar, then
 * builds the fragment, titles the toolbar with the tag or category name and swaps the fragment
 * into the container. The home button finishes the activity, and the tweaks menu item opens
 * TweaksActivity.
 */
package com.solvalor.barcelona.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.analytics.AbstractNavigationContext;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.feed.SearchType;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.fragments.IndexFragment;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.util.Util;

/**
 * Launches index fragments, for a tag or a category, wrapped in an activity from intents.
 */
public class IndexFragmentWrapperActivity extends BarcelonaActivity {

    /**
     * These two extra keys are prefixed with the class name; the depth extra uses the bare key
     * categoryDepth instead.
     */
    public static final String TAG_INTENT_KEY = IndexFragmentWrapperActivity.class.getName() + ".tag";
    public static final String CATEGORY_INTENT_KEY = IndexFragmentWrapperActivity.class.getName() + ".category";

    /**
     * Holds the last fragment created by launchIndexWithTag or launchIndexWithCategory. Here it is
     * only assigned and passed to the transaction.
     */
    private IndexFragment indexFragment;
    /**
     * Read from the categoryDepth extra, defaulting to 0 when absent, and passed to
     * IndexFragment.newInstance.
     */
    private int categoryDepth;

    /**
     * Creates an intent to launch this activity with a tag you want to see stories for.
     */
    public static Intent createIntentForTagSearch(Context context, String tag, int categoryDepth, Optional<NavigationContext> parentNavigationContext) {
        Intent i = new Intent(context, IndexFragmentWrapperActivity.class);
        i.putExtra(TAG_INTENT_KEY, tag);
        i.putExtra("categoryDepth", categoryDepth);
        AbstractNavigationContext.addParentNavigationContextToIntent(i, parentNavigationContext);
        return i;
    }

    /**
     * Same as the tag factory, but the value goes under CATEGORY_INTENT_KEY so onCreate launches a
     * category index.
     */
    public static Intent createIntentForCategorySearch(Context context, String category, int categoryDepth, Optional<NavigationContext> parentNavigationContext) {
        Intent i = new Intent(context, IndexFragmentWrapperActivity.class);
        i.putExtra(CATEGORY_INTENT_KEY, category);
        i.putExtra("categoryDepth", categoryDepth);
        AbstractNavigationContext.addParentNavigationContextToIntent(i, parentNavigationContext);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());
        setContentView(R.layout.activity_newsfeed_fragment_wrapper);

        getWindow().getDecorView().setBackgroundColor(ColorRef.APP_BACKGROUND.get());

        this.categoryDepth = getIntent().getIntExtra("categoryDepth", 0);

        configureToolbar();

        // The tag is checked first, so an intent carrying both extras shows the tag index. With
        // neither, only an error is logged and the container stays empty.
        if (getIntent().getStringExtra(TAG_INTENT_KEY) != null) {
            launchIndexWithTag(getIntent().getStringExtra(TAG_INTENT_KEY));
        } else if (getIntent().getStringExtra(CATEGORY_INTENT_KEY) != null) {
            launchIndexWithCategory(getIntent().getStringExtra(CATEGORY_INTENT_KEY));
        } else {
            Log.e("We need either a section or a query.");
        }
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finished " + this.getClass().getName());
    }

    private void launchIndexWithTag(String tag) {
        // The ad path params carry the tag as the second value, with the first absent, typed as a
        // top-level section. launchIndexWithCategory builds them the same way from the category.
        AdPathParams adPathParams = new AdPathParams(Optional.absent(), Optional.of(tag), AdPathParams.Type.TOP_LEVEL_SECTION);

        // A missing parent navigation context extra yields null, which fromNullable turns into an
        // absent Optional for the fragment.
        indexFragment = IndexFragment.newInstance(
                this.categoryDepth,
                new IndexFragment.TagIndexSource(tag, SearchType.TAG, adPathParams),
                Optional.fromNullable((NavigationContext) getIntent().getSerializableExtra(NavigationContext.INTENT_KEY_PARENT)));
        updateToolbarForTitle(tag);

        replaceCurrentFragmentWithFragment(indexFragment);
    }

    private void launchIndexWithCategory(String category) {
        // Mirrors launchIndexWithTag, differing only in using CategoryIndexSource with
        // SearchType.CATEGORY.
        AdPathParams adPathParams = new AdPathParams(Optional.absent(), Optional.of(category), AdPathParams.Type.TOP_LEVEL_SECTION);

        indexFragment = IndexFragment.newInstance(
                this.categoryDepth,
                new IndexFragment.CategoryIndexSource(category, SearchType.CATEGORY, adPathParams),
                Optional.fromNullable((NavigationContext) getIntent().getSerializableExtra(NavigationContext.INTENT_KEY_PARENT)));
        updateToolbarForTitle(category);

        replaceCurrentFragmentWithFragment(indexFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every item is reported as handled, including items other than home that do nothing here.
        return true;
    }

    public void menuItemClicked(MenuItem menuItem) {

        int menuItemId = menuItem.getItemId();

        // Any id other than the tweaks item is ignored.
        if (menuItemId == R.id.tweaks_menu_item) {
            Intent intent = new Intent(this, TweaksActivity.class);
            startActivity(intent);
        }
    }

    private void configureToolbar() {
        BarcelonaToolbarContainer barcelonaToolbarContainer =
                findViewById(R.id.activity_newsfeed_fragment_wrapper_toolbar_wrapper);

        barcelonaToolbarContainer.setMastheadVisible(false);

        BarcelonaToolbar toolbar =
                barcelonaToolbarContainer.findViewById(R.id.barcelona_toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The action bar title is blanked because updateToolbarForTitle shows the name in
                // the container's title text view instead.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                Util.tintToolbarBackButton(actionBar, this);
            }
        }
    }

    /**
     * Updates the title of this toolbar.
     */
    private void updateToolbarForTitle(String title) {
        FirebaseCrashlytics.getInstance().log("Crashlytics.log updateToolbarForTitle " + this.getClass().getName() + " toolbar title " + title );
        BarcelonaToolbarContainer barcelonaToolbarContainer =
                findViewById(R.id.activity_newsfeed_fragment_wrapper_toolbar_wrapper);

        barcelonaToolbarContainer.setMastheadVisible(false);

        // When this property flag is set, the title is upper-cased with the default locale, so a
        // tag named sport shows as SPORT.
        boolean indexTitleUpperCase =
                PropertyManager.sharedInstance().lookUpKey(BoolRef.INDEX_NAVBAR_TITLE_ALL_UPPERCASE);

        TextView toolbarTitleText = barcelonaToolbarContainer.findViewById(R.id.barcelona_toolbar_container_title_text_view);

        barcelonaToolbarContainer.applyTitleTextAttributes(
                indexTitleUpperCase ? title.toUpperCase() : title,
                FontRef.SECTION_NAVBAR_TITLE.get(),
                FontSizeRef.SECTION_NAVBAR_TITLE.get(),
                Util.swapColoursForMode(ColorRef.NAVIGATION_BAR_TINT.get(), Color.WHITE), true);

        // The text is centred and the title view made visible only after the attributes have been
        // applied.
        toolbarTitleText.setGravity(Gravity.CENTER);
        
        toolbarTitleText.setVisibility(View.VISIBLE);
    }

    private void replaceCurrentFragmentWithFragment(BarcelonaFragment fragment) {
        // A null fragment is logged and skipped instead of starting a transaction.
        if (fragment == null) {
            Log.e("Cannot perform a fragment transaction on a null fragment");
            return;
        }
        // This uses the framework FragmentManager rather than the support one. commit schedules
        // the replace instead of running it at once, and the fragment's own tag is attached so it
        // can be looked up by that tag.
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.activity_newsfeed_fragment_wrapper_fragment_container, fragment, fragment.getBarcelonaFragmentTag());

        transaction.commit();
    }
}
