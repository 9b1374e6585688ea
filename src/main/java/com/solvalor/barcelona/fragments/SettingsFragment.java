/*
 * Builds and drives the settings screen: a RecyclerView whose rows are settings view models, fed
 * through a SettingsFeed and a RecyclerViewFeedAdapter for which the fragment is the change
 * listener. Setup runs in lifecycle order: onCreateView inflates the layout, then
 * onActivityCreated finds the list and calls configureRecyclerView, which closes any earlier
 * models, builds fresh ones and reloads the adapter. Taps come back through
 * feedAdapterViewForContentWasTapped and are routed by the item's Setting value to activities,
 * sharing calls or web pages. The FAQ and acknowledgements pages are Mustache templates read from
 * assets and filled with shared CSS and property values. onDestroyView closes the models and
 * unregisters the listener.
 */
package com.solvalor.barcelona.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.feeds.RecyclerViewFeedAdapter;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.AboutActivity;
import com.solvalor.barcelona.activities.FontSizeActivity;
import com.solvalor.barcelona.activities.SettingsWebViewActivity;
import com.solvalor.barcelona.feed.SettingsFeed;
import com.solvalor.barcelona.feed.adapters.SettingsFeedViewAdapter;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.settings.SettingsItemViewModel;
import com.solvalor.barcelona.settings.SettingsModels;
import com.solvalor.barcelona.sharing.MediaSharingManager;
import com.solvalor.barcelona.util.Util;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the view and manage all of the settings used in the app.
 */
public class SettingsFragment extends BarcelonaFragment
        implements RecyclerViewFeedAdapter.RecyclerViewFeedAdapterChangeListener<SettingsItemViewModel> {

    /**
     * Returned by getBarcelonaFragmentTag to identify this fragment.
     */
    public final static String TAG = "SettingsFragment";

    /**
     * Asset file names read by getFAQHtml and getAcknowledgementsHtml through Util.readAsset.
     */
    private static final String FAQ_HTML = "FAQ.html";
    private static final String ACKNOWLEDGEMENTS_HTML = "acknowledgements.html";

    /**
     * Setup shared preferences object for various settings.
     */
    SharedPreferences sharedPreferences;

    /**
     * The layout manager used to display the settings list.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The recycler view used to display the settings
     */
    private RecyclerView recyclerView;

    /**
     * The adapter used to display the settings.
     */
    private RecyclerViewFeedAdapter<SettingsItemViewModel> feedAdapter;

    /**
     * The feed used to store the settings
     */
    private SettingsFeed feed;

    /**
     * The view models for the setting items displayed in the list.
     */
    private List<SettingsItemViewModel> settings;

    /**
     * The title comes from a string resource, while its case, typeface and size come from property
     * refs, so each can be changed without touching this class.
     */
    @Override
    public Optional<String> getToolbarTitle() {
        return Optional.of(getResources().getString(R.string.settings_header));
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        return BoolRef.SETTINGS_NAVBAR_TITLE_ALL_UPPERCASE.get();
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        return Optional.of(FontRef.SETTINGS_NAVBAR_TITLE.get());
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.of(FontSizeRef.SECTION_NAVBAR_TITLE.get());
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finished " + this.getClass().getName());

        // Read from the application object rather than the fragment's context, so it can be
        // obtained in onCreate before any view exists.
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(BarcelonaApplication.getApplication());

    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Find the recycler view
        recyclerView = getView().findViewById(R.id.fragment_settings_recycler_view);

        // Set the background color
        recyclerView.setBackgroundColor(Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get(), Color.BLACK));

        // Runs after the background colour is set; configureRecyclerView returns early if the
        // layout has no view with the settings recycler id.
        configureRecyclerView();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closing here releases the models each time the view is torn down; because closeSettings
        // nulls the list, a later call from configureRecyclerView finds nothing left to close.
        closeSettings();

        // feedAdapter stays null when configureRecyclerView returned early, so the guard avoids
        // calling removeChangeListener on nothing.
        if (feedAdapter != null) {
            feedAdapter.removeChangeListener(this);
        }
    }

    @Override
    public String getBarcelonaFragmentTag() {
        return TAG;
    }

    /**
     * Configures layout manager and feed adapter creating view models for the settings items.
     */
    private void configureRecyclerView() {
        // Make sure recycler view has been instantiated
        if (recyclerView == null) {
            // Without a recycler view there is nowhere to attach an adapter, so no models, feed or
            // adapter are created and feedAdapter keeps its previous value.
            return;
        }

        // Create the layout manager
        layoutManager = new LinearLayoutManager(BarcelonaApplication.getApplication().getApplicationContext());

        // Make sure all the previous settings items are closed (especially important if the settings list is rebuilt)
        closeSettings();

        // Create the settings items and store them
        settings = SettingsModels.buildSettings(BarcelonaApplication.getApplication().getApplicationContext())
                .getSettingsModels();

        // The feed wraps the same list object held in settings, so the models it exposes are the
        // ones closeSettings later closes.
        feed = new SettingsFeed(settings);

        // Assign the feed view adapter for the recycler view
        feedAdapter = new RecyclerViewFeedAdapter<>(feed, new SettingsFeedViewAdapter());
        // Registering this fragment is what delivers row taps to
        // feedAdapterViewForContentWasTapped; onDestroyView removes it again.
        feedAdapter.addChangeListener(this);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.setLayoutManager(layoutManager);

        // Tell the feed adapter to reload the settings items
        feedAdapter.reloadFeed();
    }

    /**
     * Closes all of the settings view models
     */
    private void closeSettings() {

        // Null means either nothing has been built yet or the models were already closed, so
        // repeated calls are harmless.
        if (settings != null) {

            for (SettingsItemViewModel setting : settings) {
                setting.close();
            }

            settings = null;
        }
    }

    /**
     * Launches the SettingsWebViewActivity using a URI
     *
     * @param link     String resource id of the URL
     * @param barTitle String resource id of the title to display in the action bar.
     */
    private void launchWebActivity(int link, int barTitle) {
        try {
            // The link is a string resource holding a URL; URI.create throws
            // IllegalArgumentException when that text is not valid URI syntax, which the second
            // catch logs instead of letting it propagate.
            URI uri = URI.create(getResources().getString(link));
            startActivity(SettingsWebViewActivity.createURIIntent(BarcelonaApplication
                    .getApplication().getApplicationContext(), uri, getResources().getString(barTitle)));
        } catch (NullPointerException e) {
            // Either failure only logs; no activity starts and the user stays on the settings
            // list.
            Log.exception(e, "Link could not be found");
        } catch (IllegalArgumentException e) {
            Log.exception(e, "Link can't be converted to a valid URI");
        }
    }

    /**
     * The reload and load-more callbacks have empty bodies, so feed loading state changes nothing
     * on this screen; only taps are handled.
     */
    @Override
    public void feedAdapterDidStartReload(RecyclerViewFeedAdapter<SettingsItemViewModel> feedAdapter) {

    }

    @Override
    public void feedAdapterDidFinishReload(RecyclerViewFeedAdapter<SettingsItemViewModel> feedAdapter) {

    }

    @Override
    public void feedAdapterDidFailReload(RecyclerViewFeedAdapter<SettingsItemViewModel> feedAdapter) {

    }

    @Override
    public void feedAdapterDidStartLoadMore(RecyclerViewFeedAdapter<SettingsItemViewModel> feedAdapter) {

    }

    @Override
    public void feedAdapterDidFinishLoadMore(RecyclerViewFeedAdapter<SettingsItemViewModel> feedAdapter) {

    }

    @Override
    public void feedAdapterDidFailLoadMore(RecyclerViewFeedAdapter<SettingsItemViewModel> feedAdapter) {

    }

    @Override
    public void feedAdapterViewForContentWasTapped(RecyclerViewFeedAdapter<SettingsItemViewModel> feedAdapter, Object content) {
        //Check of the content is an instance of `SettingItemViewModel`
        if (content instanceof SettingsItemViewModel) {
            // The tapped row's title goes into the Crashlytics log before any action runs, so the
            // setting that was tapped appears in crash reports even if the action then fails.
            FirebaseCrashlytics.getInstance().log("Crashlytics.log Setting tap " + ((SettingsItemViewModel) content).getTitle() + " " + this.getClass().getName());

            // Rows whose view model has no Setting value are ignored, as is content that is not a
            // SettingsItemViewModel.
            Optional<SettingsItemViewModel.Setting> item = ((SettingsItemViewModel) content).getSetting();
            if (item.isPresent()) {

                // There is no default branch, so any Setting value not listed here does nothing on
                // tap.
                switch (item.get()) {
                    case ABOUT:
                        startActivity(AboutActivity.createIntent
                                (BarcelonaApplication.getApplication()
                                        .getApplicationContext()));
                        break;
                    case ACKNOWLEDGEMENTS:
                        // If the asset cannot be read, or(\"\") opens the web view with empty HTML
                        // rather than skipping the screen.
                        Optional<String> acknowledgementsHtml = getAcknowledgementsHtml();
                        startActivity(SettingsWebViewActivity.createHTMLIntent(BarcelonaApplication
                                        .getApplication().getApplicationContext(),
                                acknowledgementsHtml.or(""),
                                getResources().getString(R.string.settings_acknowledgements)));
                        break;
                    case FAQ:
                        Optional<String> html = getFAQHtml();
                        startActivity(SettingsWebViewActivity.createHTMLIntent(BarcelonaApplication
                                        .getApplication().getApplicationContext(), html.or(""),
                                getResources().getString(R.string.settings_faq)));
                        break;
                    case FONT_SETTINGS:
                        startActivity(FontSizeActivity.createIntent(BarcelonaApplication
                                .getApplication().getApplicationContext()));
                        break;
                    case FEEDBACK:
                        MediaSharingManager.getInstance().shareFeedback(BarcelonaApplication
                                .getApplication().getApplicationContext());
                        break;
                    case TERMS_OF_USE:
                        // Terms of use and privacy policy open remote URLs through
                        // launchWebActivity, while FAQ and acknowledgements render local HTML.
                        launchWebActivity(R.string.settings_terms_of_use_link,
                                R.string.settings_terms_of_use);
                        break;
                    case SHARE_APP:
                        MediaSharingManager.getInstance().shareApp(BarcelonaApplication
                                .getApplication().getApplicationContext());
                        break;
                    case PRIVACY_POLICY:
                        launchWebActivity(R.string.settings_privacy_policy_link,
                                R.string.settings_privacy_policy);
                        break;
                }
            }
        }
    }

    /**
     * Reads the FAQ asset as UTF-8, renders it as a Mustache template and returns the result, or
     * absent when the asset read throws IOException.
     */
    private Optional<String> getFAQHtml() {

        String html;
        try {
            html = Util.readAsset(BarcelonaApplication.getApplication(), FAQ_HTML, "UTF-8");
        } catch (IOException e) {
            Log.d("Error reading " + FAQ_HTML);
            return Optional.absent();
        }

        String css = loadCSS();

        // The template is compiled on each call, so every tap re-reads and re-renders the page.
        Template template = Mustache.compiler().compile(html);
        Map<String, String> context = new HashMap<>();
        context.put("css", css);
        context.put("propertyName", StringRef.PROPERTY_NAME.get());
        context.put("android", "true");
        // The property's short name itself becomes a key mapped to \"true\", so a template section
        // named after that short name renders for this property, and likewise the android key
        // enables Android-only sections.
        context.put(StringRef.PROPERTY_SHORT_NAME.get(), "true");
        return Optional.of(template.execute(context));
    }

    /**
     * Same read, template and context steps as getFAQHtml, applied to the acknowledgements asset.
     */
    private Optional<String> getAcknowledgementsHtml() {

        String html;
        try {
            html = Util.readAsset(BarcelonaApplication.getApplication(), ACKNOWLEDGEMENTS_HTML, "UTF-8");
        } catch (IOException e) {
            Log.d("Error reading " + ACKNOWLEDGEMENTS_HTML);
            return Optional.absent();
        }

        String css = loadCSS();

        Template template = Mustache.compiler().compile(html);
        Map<String, String> context = new HashMap<>();
        context.put("css", css);
        context.put("propertyName", StringRef.PROPERTY_NAME.get());
        context.put("android", "true");
        context.put(StringRef.PROPERTY_SHORT_NAME.get(), "true");
        return Optional.of(template.execute(context));
    }

    /**
     * Loads the stylesheet from the raw faq resource; both HTML pages place it in their templates
     * through the css key.
     */
    private String loadCSS() {
        // Get the CSS stylesheet shared template
        String css;
        try {
            css = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.faq, "UTF-8");
        } catch (Throwable e) {
            Log.exception(e, "Error reading R.raw.faq");
            // Any failure here, including unchecked ones since Throwable is caught, is logged and
            // rethrown unchecked, so the tap handler that asked for a page fails rather than
            // showing a page without styles.
            throw new RuntimeException(e);
        }
        return css;
    }

    /**
     * Unlike the saved-stories screen, settings hides the masthead and uses the titled toolbar set
     * up by the overrides above.
     */
    @Override
    public boolean shouldShowMasthead() {
        return false;
    }
}
