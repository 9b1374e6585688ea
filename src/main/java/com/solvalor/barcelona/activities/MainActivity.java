/*
 * Runs the app's main screen: a toolbar, a status view, a fragment container and a bottom tab bar
 * that switches between a dynamically loaded news feed index, a sections list and settings.
 * onCreate wires the views, applies light or dark colours, starts an asynchronous interstitial
 * lookup and then opens the splash screen on top. The news feed is driven by a
 * DynamicFragmentController paired with an inner delegate; both are created together in
 * launchIndexWithMainSection and dropped together whenever the container's fragment is replaced or
 * the activity is destroyed. onResume re-syncs dark mode, opens a breaking story from push extras
 * once, and can offer to open a clipboard URL.
 */
package com.solvalor.barcelona.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.activities.dynamic.DynamicFragmentController;
import com.solvalor.barcelona.activities.dynamic.MainSectionPresentationSource;
import com.solvalor.barcelona.activities.dynamic.PresentationSource;
import com.solvalor.barcelona.activities.dynamic.PresentationSourcePresenter;
import com.solvalor.barcelona.activities.dynamic.ToolbarConfiguration;
import com.solvalor.barcelona.activities.dynamic.URLPresentationSource;
import com.solvalor.barcelona.ads.InterstitialAdHelper;
import com.solvalor.barcelona.ads.OnAdStateListener;
import com.solvalor.barcelona.analytics.BreakingNewsIndexNavigationContext;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.fragments.IndexFragment;
import com.solvalor.barcelona.fragments.SectionsFragment;
import com.solvalor.barcelona.fragments.SettingsFragment;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.tweaks.BarcelonaTweaks;
import com.solvalor.barcelona.util.BottomNavigationViewHelper;
import com.solvalor.barcelona.util.Util;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class MainActivity extends BarcelonaActivity implements OnAdStateListener, PresentationSourcePresenter {
    /**
     * Request code handed to the Play Services error dialog so its result can be told apart from
     * other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private StatusView statusView;
    private BarcelonaToolbarContainer toolbarContainer;
    private BarcelonaToolbar toolbar;
    private BottomNavigationView tabBar;

    /**
     * Id of the tab whose content is on screen; 0 until configureTabBar sets it to the news feed.
     * The tab listener uses it to treat a tap on the current tab as a reselection, and
     * onConfigurationChanged uses it to decide whether to reload the index.
     */
    private int selectedTabId = 0;
    /**
     * Set by manageColorMode when the system night mode differs from the DARK_MODE preference
     * stored on the previous check, so onResume only recolours the views when the mode actually
     * flipped.
     */
    private boolean colorModeUpdated = false;

    /**
     * Non-null only while the news feed tab is shown; replaceCurrentFragmentWithFragment closes it
     * and sets it to null before any other fragment goes in.
     */
    private DynamicFragmentController dynamicFragmentController;
    private DynamicFragmentController.DynamicFragmentControllerDelegate dynamicFragmentControllerDelegate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());

        // Set before setContentView so the layout inflates with the resolved day or night theme;
        // with AUTO_BATTERY the app goes dark when battery saver is on.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
        setContentView(R.layout.activity_main);

        // Throws when Play Services is missing and cannot be resolved, so none of the setup below
        // runs on such a device.
        checkPlayServicesAvailability();
        // The order matters: updateColorsForMode below dereferences statusView and tabBar without
        // null checks, so configureInnerSection and configureTabBar must have run first.
        configureIndexFragment();
        configureToolbar();
        configureInnerSection();
        configureTabBar();

        updateColorsForMode();


        // Returns at once; the ad, if any, is shown later from a main-thread callback.
        displayInterstitial();

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finished " + this.getClass().getName());

        // Started last, so the splash screen covers a main screen that is already built and
        // loading.
        Intent intent = new Intent(this, SplashScreenActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must run before the colorModeUpdated check below, since it sets that flag for this
        // resume.
        manageColorMode();

        if (colorModeUpdated) {
            updateColorsForMode();
        }

        // Repeated on every resume, so while the problem remains the user is prompted again each
        // time they return.
        checkPlayServicesAvailability();

        Intent intent = getIntent();
        String isPushNotification = intent.getStringExtra("breaking");
        String remoteStoryKey = intent.getStringExtra("story_id");

        // Objects.equal tolerates a missing extra. Example: breaking "true" with story_id "123"
        // opens the story; breaking "false" or an empty story_id does nothing.
        if (Objects.equal(isPushNotification, "true") && !Strings.isNullOrEmpty(remoteStoryKey)) {
            // Removed before opening the story so that returning from it, which calls onResume
            // again on the same intent, does not open it a second time.
            intent.removeExtra("breaking");
            intent.removeExtra("story_id");
            FirebaseCrashlytics.getInstance().log("Crashlytics.log push notification " + this.getClass().getName());
            final RemoteStory remoteStory = new RemoteStory(remoteStoryKey, RemoteStory.RemoteStoryKeyType.ID, true);
            // The story opens at position 0 with a breaking news navigation context, from a remote
            // source keyed by ID and flagged as a push.
            Intent storyDetailIntent = StoryDetailActivity.createIntent(this, new StoryContentSource.RemoteStoryContentSource(remoteStory), 0, Optional.of(new BreakingNewsIndexNavigationContext()));
            startActivity(storyDetailIntent);
        }

        executeUrlDebuggingIfNecessary();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when the sections or settings tab was showing, because switching tabs already
        // closed it.
        if (dynamicFragmentController != null) {
            dynamicFragmentController.close();
        }

        dynamicFragmentController = null;
        dynamicFragmentControllerDelegate = null;
    }

    /**
     * Leaves outState empty and does not call super, so no view or fragment state goes into the
     * bundle from here.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change reloads the news feed index when its tab is shown; the sections
        // and settings tabs keep their fragment. The tab bar is then realigned with the fragment.
        if (selectedTabId == R.id.tab_bar_newsfeed) {
            configureIndexFragment();
        }
        updateColorsForMode();
        updateTabBarSelection();
    }

    /**
     * Compares the system night flag with the DARK_MODE flag saved in the application's default
     * preferences, then saves the current one. Example: saved false and system night yes gives
     * colorModeUpdated true and saves true; the next resume, still at night, reads true and gives
     * false.
     */
    private void manageColorMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
        SharedPreferences.Editor editor = preferences.edit();

        int nightModeFlags =
                getApplicationContext().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                colorModeUpdated = !preferences.getBoolean("DARK_MODE", false);
                editor.putBoolean("DARK_MODE", true);
                break;

            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                colorModeUpdated = preferences.getBoolean("DARK_MODE", false);
                editor.putBoolean("DARK_MODE", false);
        }
        // apply writes asynchronously; the in-memory preferences already hold the new value for
        // the next comparison.
        editor.apply();
    }

    /**
     * Each step picks colours with Util.swapColoursForMode, which returns its first argument in
     * light mode and its second in dark, so calling this again after a mode change repaints the
     * toolbar, background, status bar and tab bar.
     */
    private void updateColorsForMode() {
        configureToolbarColours();
        configureInnerSectionColours();
        configureTabBarColours();
    }

    private void configureIndexFragment() {
        launchIndexWithMainSection();
    }

    /**
     * Resets the container to the main news section: any current fragment and controller are
     * discarded, the status view is shown, and a fresh controller plus delegate start loading; the
     * loaded fragment arrives later through the delegate's fragmentReady.
     */
    private void launchIndexWithMainSection() {
        // A null argument only removes the current fragment, and it also closes the previous
        // controller and hides the status view container.
        replaceCurrentFragmentWithFragment(null);

        // Shown again because the call above hid it; the controller reports loading and failure
        // through the status view inside it.
        findViewById(R.id.activity_main_status_view_container).setVisibility(View.VISIBLE);

        // Note: dynamicFragmentController needs a reference to the current delegate.
        // Keep a reference to it here while it's current, and set it to null in replaceCurrentFragment.
        dynamicFragmentController = new DynamicFragmentController();
        dynamicFragmentControllerDelegate = new DynamicFragmentDelegate(dynamicFragmentController);

        // The parent navigation context is taken from the launching intent's extra and stays
        // absent when the intent carries none.
        PresentationSource mainSectionPresentationSource = new MainSectionPresentationSource(Optional.<NavigationContext>fromNullable((NavigationContext) getIntent().getSerializableExtra(NavigationContext.INTENT_KEY_PARENT)));
        dynamicFragmentController.initialize(dynamicFragmentControllerDelegate, mainSectionPresentationSource);
        dynamicFragmentController.attachDefaultReloadHandler(R.id.activity_main_status_view);
        // Starts the load; readiness, failure and toolbar or status updates come back through the
        // delegate's callbacks.
        dynamicFragmentController.loadFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);

        Util.tintMenuIcons(menu);

        // The menu is always inflated, but returning false keeps it hidden unless tweaks are
        // enabled.
        return BarcelonaTweaks.areTweaksEnabled();
    }

    /**
     * Only the tweaks item opens a screen; any other item is ignored.
     */
    public void menuItemClicked(final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.tweaks_menu_item) {
            Intent intent = new Intent(MainActivity.this, TweaksActivity.class);
            startActivity(intent);
        }
    }

    private void configureInnerSection() {
        statusView = findViewById(R.id.activity_main_status_view);
    }

    private void configureInnerSectionColours() {
        getWindow().getDecorView().setBackgroundColor(Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get(), Color.BLACK));
        statusView.setBackgroundColor(Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get(), Color.BLACK));
        getWindow().setStatusBarColor(Util.swapColoursForMode(Color.WHITE, Color.BLACK));

        // Needed for status bar icons to be non-white
        View view = getWindow().getDecorView();
        // The light-status-bar flag is set in light mode only, so dark mode keeps white icons on
        // the black bar; either way any other system UI visibility flags are replaced.
        view.setSystemUiVisibility(Util.swapColoursForMode(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, 0));
    }

    /**
     * The masthead starts visible to suit the news feed shown first. When the toolbar view is
     * absent, no action bar is set and configureToolbarColours skips it.
     */
    private void configureToolbar() {
        toolbarContainer = findViewById(R.id.activity_main_toolbar_wrapper);
        toolbarContainer.setMastheadVisible(true);

        toolbar = toolbarContainer.findViewById(R.id.barcelona_toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The action bar's own title is hidden; updateToolbarForFragment writes titles
                // into the container's title text view instead.
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    private void configureToolbarColours() {
        if (toolbar != null) {
            toolbar.setBackgroundColor(Util.swapColoursForMode(Color.WHITE, Color.BLACK));
            toolbar.setTitleTextColor(Util.swapColoursForMode(Color.BLACK, Color.WHITE));
        }
    }

    private void configureTabBar() {

        tabBar = findViewById(R.id.activity_main_tab_bar);
        // Matches the news feed index that onCreate loaded just before.
        selectedTabId = R.id.tab_bar_newsfeed;

        BottomNavigationViewHelper.disableShiftMode(tabBar);
        tabBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem item) {

                FirebaseCrashlytics.getInstance().log("Crashlytics.log tab bar click " + getClass().getName() + " tab:" + item.toString());
                // Checked before updateTabBarIcons so the chosen tab gets its filled icon and the
                // others their hollow ones.
                item.setChecked(true);
                updateTabBarIcons();
                BottomNavigationViewHelper.disableShiftMode(tabBar);


                switch (item.getItemId()) {
                    case R.id.tab_bar_newsfeed:
                        // Tapping the news feed tab while it is current scrolls the story list
                        // back to the top instead of reloading; if no fragment carries the
                        // NewsFeedFragment tag, nothing happens.
                        if (selectedTabId == R.id.tab_bar_newsfeed) {
                            IndexFragment newsFeedFragment = (IndexFragment) getFragmentManager().findFragmentByTag("NewsFeedFragment");

                            if (newsFeedFragment != null) {
                                RecyclerView recyclerView = newsFeedFragment.getView().findViewById(R.id.storyListView);

                                if (recyclerView != null) {
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            }

                            break;
                        }

                        selectedTabId = R.id.tab_bar_newsfeed;
                        // Coming from another tab rebuilds the controller and reloads the main
                        // section from scratch.
                        launchIndexWithMainSection();

                        break;
                    case R.id.tab_bar_sections:
                        // Tapping sections or settings while it is current does nothing; otherwise
                        // a fresh fragment replaces the container and the toolbar is restyled from
                        // its configuration.
                        if (selectedTabId == R.id.tab_bar_sections) {
                            break;
                        }

                        selectedTabId = R.id.tab_bar_sections;

                        SectionsFragment sectionsFragment = new SectionsFragment();
                        replaceCurrentFragmentWithFragment(sectionsFragment);
                        updateToolbarForFragment(sectionsFragment);

                        break;
                    case R.id.tab_bar_settings:
                        if (selectedTabId == R.id.tab_bar_settings) {
                            break;
                        }

                        selectedTabId = R.id.tab_bar_settings;

                        SettingsFragment settingsFragment = new SettingsFragment();
                        replaceCurrentFragmentWithFragment(settingsFragment);
                        updateToolbarForFragment(settingsFragment);

                        break;
                }

                // Returning true lets the bottom navigation view keep the tapped item selected.
                return true;
            }
        });

    }

    private void configureTabBarColours() {
        // States are matched in order and the empty state matches everything, so it must stay
        // last: checked items get black or white by mode, all others the tab bar font colour.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        Util.swapColoursForMode(Color.BLACK, Color.WHITE),
                        ColorRef.TAB_BAR_FONT.get()
                }
        );

        tabBar.setItemIconTintList(csl);
        tabBar.setItemTextColor(csl);

        if (tabBar != null) {
            tabBar.setBackgroundColor(Util.swapColoursForMode(Color.WHITE, Color.BLACK));
        }
    }

    /**
     * Infers the shown tab from which tagged fragment the fragment manager holds.
     * setSelectedItemId runs the tab listener, so each branch is guarded by selectedTabId to avoid
     * re-entering a tab that is already current and replacing its fragment.
     */
    private void updateTabBarSelection() {
        SectionsFragment sectionsFragment = (SectionsFragment) getFragmentManager().findFragmentByTag("SectionsFragment");
        SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("SettingsFragment");

        if (sectionsFragment != null && selectedTabId != R.id.tab_bar_sections) {
            tabBar.setSelectedItemId(R.id.tab_bar_sections);
        } else if (settingsFragment != null && selectedTabId != R.id.tab_bar_settings) {
            tabBar.setSelectedItemId(R.id.tab_bar_settings);
        } else if (sectionsFragment == null && settingsFragment == null && selectedTabId != R.id.tab_bar_newsfeed) {
            tabBar.setSelectedItemId(R.id.tab_bar_newsfeed);
        }
    }

    /**
     * Toggles the masthead and title for any configuration, but only settings and sections
     * fragments get the centred, styled title; for other configurations the text view keeps
     * whatever text it held. Missing typeface or size fall back to the section navbar defaults;
     * with uppercase set, a title of "Sections" shows as "SECTIONS".
     */
    private void updateToolbarForFragment(final ToolbarConfiguration fragment) {
        BarcelonaToolbarContainer toolbarContainer = findViewById(R.id.activity_main_toolbar_wrapper);

        toolbarContainer.setMastheadVisible(fragment.shouldShowMasthead());

        final TextView titleTextView = toolbarContainer.findViewById(R.id.barcelona_toolbar_container_title_text_view);

        Optional<String> titleText = fragment.getToolbarTitle();

        if (titleText.isPresent()) {
            titleTextView.setVisibility(View.VISIBLE);

            boolean allUpperCase = fragment.toolbarTitleAllUppercase();
            Optional<Typeface> tf = fragment.getTypefaceForTitle();
            Optional<Float> fontSize = fragment.getFontSizeForTitle();

            if (fragment instanceof SettingsFragment || fragment instanceof SectionsFragment) {
                final String title = titleText.get();
                Typeface typeface = tf.isPresent() ? tf.get() : FontRef.SECTION_NAVBAR_TITLE.get();
                float size = fontSize.isPresent() ? fontSize.get() : FontSizeRef.SECTION_NAVBAR_TITLE.get();
                toolbarContainer.applyTitleTextAttributes(allUpperCase ? title.toUpperCase() : title, typeface, size, Util.swapColoursForMode(Color.BLACK, Color.WHITE), true);
                toolbarContainer.centerTitleText();
            }
        } else {
            titleTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the status view container, closes and drops the controller and delegate, then either
     * removes the current fragment (null argument) or puts the given one in the container under
     * its own tag. With a null argument and an empty container it returns before committing
     * anything.
     */
    private void replaceCurrentFragmentWithFragment(final BarcelonaFragment fragment) {
        findViewById(R.id.activity_main_status_view_container).setVisibility(View.GONE);

        // Note: dynamicFragmentController needs a reference to the current delegate.
        // Keep a reference to it here while it's current, and set it to null in replaceCurrentFragment.
        if (dynamicFragmentController != null) {
            dynamicFragmentController.close();
            dynamicFragmentController = null;
        }

        dynamicFragmentControllerDelegate = null;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (fragment == null) {
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.activity_main_fragment_container);

            if (currentFragment == null) {
                return;
            }

            ft.remove(currentFragment);
        } else {
            // Don't reload this fragment on orientation change
            fragment.setRetainInstance(true);

            ft.replace(R.id.activity_main_fragment_container, fragment, fragment.getBarcelonaFragmentTag());
        }

        ft.commit();

        // Force the transaction to execute instead of waiting for a new event loop
        fragmentManager.executePendingTransactions();
    }

    /**
     * Each known tab shows its filled icon when checked and its hollow icon otherwise; items with
     * other ids keep their icon.
     */
    private void updateTabBarIcons() {
        if (tabBar != null) {

            List<MenuItem> items = new ArrayList<>();

            Menu menu = tabBar.getMenu();
            for (int index = 0; index < tabBar.getMenu().size(); index++) {
                MenuItem item = menu.getItem(index);
                items.add(item);
            }

            for (MenuItem item : items) {
                switch (item.getItemId()) {
                    case R.id.tab_bar_newsfeed:
                        item.setIcon(item.isChecked() ? R.drawable.ic_tab_newsfeed_fill : R.drawable.ic_tab_newsfeed_hollow);
                        break;

                    case R.id.tab_bar_watchlist:
                        item.setIcon(item.isChecked() ? R.drawable.ic_tab_watchlist_fill : R.drawable.ic_tab_watchlist_hollow);
                        break;

                    case R.id.tab_bar_sections:
                        item.setIcon(item.isChecked() ? R.drawable.ic_tab_sections_fill : R.drawable.ic_tab_sections_hollow);
                        break;

                    case R.id.tab_bar_settings:
                        item.setIcon(item.isChecked() ? R.drawable.ic_tab_settings_fill : R.drawable.ic_tab_settings_hollow);
                        break;
                }
            }
        }
    }

    /**
     * SUCCESS passes silently; a resolvable error shows Google's dialog; anything else throws,
     * ending activity creation or resume.
     */
    private void checkPlayServicesAvailability() {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int playServicesStatus = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (playServicesStatus != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(playServicesStatus)) {
                googleApiAvailability.getErrorDialog(this, playServicesStatus, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                throw new RuntimeException("No version of Google Play Services available");
            }
        }
    }

    /**
     * Chains three steps: fetch the app config if needed (not forced), read the cached config on
     * the background executor, then on the main thread show an interstitial only when the config
     * has an ad configuration. A synchronous failure of the first step returns quietly, while a
     * failure of either later step ends in onFailure.
     */
    private void displayInterstitial() {
        AsyncFunction fetchAppConfigFunction = APIManager.fetchAppConfigIfNecessaryOrForcedFunction(false);

        ListenableFuture<Void> appConfigRequestFuture;
        try {
            appConfigRequestFuture = fetchAppConfigFunction.apply(null);
        } catch (Exception e) {
            return;
        }
        // Runs only after the fetch succeeds; a failed fetch skips the cache read and goes
        // straight to onFailure.
        ListenableFuture<AppConfig> readAppConfigFuture = Futures.transformAsync(appConfigRequestFuture, new AsyncFunction<Void, AppConfig>() {
            @Override
            public ListenableFuture<AppConfig> apply(final Void v) throws Exception {
                return AppConfig.readCachedAppConfigAsync();
            }
        }, Util.BACKGROUND_EXECUTOR);

        Futures.addCallback(readAppConfigFuture, new FutureCallback<AppConfig>() {
            @Override
            public void onSuccess(final AppConfig appConfig) {
                if (appConfig.getAdConfig() != null) {
                    InterstitialAdHelper interstitialAdHelper = new InterstitialAdHelper(MainActivity.this);
                    interstitialAdHelper.setAdStateListener(MainActivity.this);
                    interstitialAdHelper.displayInterstitial();
                }
            }

            @Override
            public void onFailure(@NonNull final Throwable t) {
                // No cached app config warn that the interstitial can't load
                Log.d("Failed to read cached app config, aborting interstitial load");
                onFinishAd();
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    /********************************************************************************
     * OnAdStateListener
     ********************************************************************************/
    @Override
    public void onShowAd() {
    }

    /**
     * Show and hide events need no handling here; only completion, which also follows a failed
     * config read, is logged.
     */
    @Override
    public void onHideAd() {
    }

    @Override
    public void onFinishAd() {
        Log.d("Interstitial finished");
    }

    /********************************************************************************
     * PresentationSourcePresenter
     ********************************************************************************/
    @Override
    public void present(final PresentationSource presentationSource) {
        // Any presentation source is opened in a separate DynamicPresentationActivity rather than
        // in this activity's container.
        Intent intent = DynamicPresentationActivity.newIntent(this, presentationSource);
        startActivity(intent);
    }

    /**
     * Runs on each resume when both tweaks and the URL debugging preference are on, so the same
     * clipboard URL prompts again every time. Only the first clip item's text is used; OkHttp's
     * HttpUrl.parse returns null for text that is not a valid http or https URL, which is then
     * only logged.
     */
    private void executeUrlDebuggingIfNecessary() {
        if (!BarcelonaTweaks.areTweaksEnabled()) {
            return;
        }

        if (!BarcelonaTweaks.getUrlDebuggingPreference()) {
            return;
        }

        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        Optional<ClipData> clipData = Optional.fromNullable(clipboard.getPrimaryClip());
        if (!clipData.isPresent()) {
            return;
        }

        CharSequence clipboardText = clipData.get().getItemAt(0).getText();
        if (clipboardText == null) {
            return;
        }

        String urlString = clipboardText.toString();
        final HttpUrl url = HttpUrl.parse(urlString);
        if (url != null) {

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("URL Debugging");
            alertDialog.setMessage("Do you want to open the clipboard url?");
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    // The parsed URL is opened without a navigation context.
                    Intent intent = DynamicPresentationActivity.newIntent(MainActivity.this, new URLPresentationSource(url.toString(), Optional.<NavigationContext>absent()));
                    startActivity(intent);
                }
            });

            alertDialog.show();
        } else {
            Log.d(String.format("URL Debugging unable to process url: %s isn't a valid url", urlString));
        }
    }

    /********************************************************************************
     * Inner Classes
     ********************************************************************************/
    private class DynamicFragmentDelegate implements DynamicFragmentController.DynamicFragmentControllerDelegate {
        /**
         * Connects one controller to this activity: each callback is forwarded to the controller's
         * default handling with this activity's container and status view ids. A new delegate is
         * made for each controller.
         */
        private final DynamicFragmentController fragmentController;

        public DynamicFragmentDelegate(final DynamicFragmentController fragmentController) {
            this.fragmentController = fragmentController;
        }

        @Override
        public FragmentActivity getActivity() {
            return MainActivity.this;
        }

        @Override
        public void fragmentFailed(Throwable t) {
            fragmentController.defaultFragmentFailed(t);
        }

        @Override
        public void fragmentReady(BarcelonaFragment fragment) {
            fragmentController.defaultFragmentReady(fragment, R.id.activity_main_fragment_container);
        }

        @Override
        public void updateToolbarView() {
            // The controller's presentation manager serves as the toolbar configuration; unless it
            // is a settings or sections fragment, only masthead and title visibility change.
            updateToolbarForFragment(fragmentController.getPresentationManager());
        }

        @Override
        public void updateStatusView() {
            fragmentController.defaultUpdateStatusView(R.id.activity_main_status_view);
        }

        @Override
        public void fragmentLoaderChanged() {
            // A changed loader triggers a fresh load through the same controller.
            fragmentController.loadFragment();
        }
    }
}
