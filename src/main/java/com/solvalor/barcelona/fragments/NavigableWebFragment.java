/*
 * Hosts a full-screen WebView with back, forward, refresh and cancel buttons, and loads the URL of
 * an optional NavigableWebSource taken from the arguments. newFragment stores the source, an
 * optional parent navigation context and an optional toolbar title in the bundle. onCreateView
 * reads these back, and onActivityCreated sets up settings, buttons and WebView clients before
 * loading. isReloading is the shared state: button clicks and WebViewClient callbacks set it, and
 * updateView turns it and the WebView history into button enablement, tint and the refresh/cancel
 * swap. The WebChromeClient drives the progress bar on its own.
 */
package com.solvalor.barcelona.fragments;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.util.Util;

import java.io.Serializable;

import okhttp3.HttpUrl;

/**
 * Implements a fullscreen web fragment with navigable controls.
 * Defines a {@link NavigableWebSource} which can be used to create a fragment.
 */
public class NavigableWebFragment extends BarcelonaFragment {

    /**
     * These keys are public, and getToolbarTitle reads the title key again later.
     */
    public static final String NAVIGABLE_WEB_SOURCE_ARGUMENT_KEY = NavigableWebFragment.class.getName() + ".navigableWebSource";
    public static final String TOOLBAR_TITLE_ARGUMENT_KEY = NavigableWebFragment.class.getName() + ".toolbarTitle";

    private WebView webview;
    private ProgressBar progressBar;

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton cancelButton;
    private ImageButton refreshButton;

    private boolean isReloading;

    private Optional<NavigableWebSource> navigableWebSource;
    private Optional<String> toolbarTitle;

    /**
     * Both Optionals are stored even when absent, since Guava's Optional is Serializable. The
     * parent context is stored only when present, under NavigationContext's own key.
     */
    public static NavigableWebFragment newFragment(Optional<NavigableWebSource> navigableWebSource,
                                                   Optional<NavigationContext> parentNavigationContext,
                                                   Optional<String> toolbarTitle) {
        NavigableWebFragment navigableWebFragment = new NavigableWebFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(NAVIGABLE_WEB_SOURCE_ARGUMENT_KEY, navigableWebSource);
        if (parentNavigationContext.isPresent()) {
            bundle.putSerializable(NavigationContext.INTENT_KEY_PARENT, parentNavigationContext.get());
        }
        bundle.putSerializable(TOOLBAR_TITLE_ARGUMENT_KEY, toolbarTitle);
        navigableWebFragment.setArguments(bundle);
        return navigableWebFragment;
    }

    @Override
    public boolean shouldShowMasthead() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigable_web, container, false);

        webview = view.findViewById(R.id.fragment_navigable_web_webview);
        progressBar = view.findViewById(R.id.fragment_navigable_web_progress_bar);

        // We assume the dependencies available within argument bundle.
        Bundle bundle = getArguments();
        // newFragment stores both Optionals, absent ones included.
        navigableWebSource = (Optional<NavigableWebSource>) bundle.getSerializable(NAVIGABLE_WEB_SOURCE_ARGUMENT_KEY);
        toolbarTitle = (Optional<String>) bundle.getSerializable(TOOLBAR_TITLE_ARGUMENT_KEY);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Turns JavaScript and zoom on and hides the on-screen zoom buttons, leaving pinch zoom.
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);

        // Order matters here. The buttons are found first, because the client callbacks and
        // updateView use them, and the clients are installed before loadUrl so the first page's
        // events reach them.
        configureNavigationButtons();
        configureWebView();

        // With an absent source the WebView is left empty.
        if (navigableWebSource.isPresent()) {
            webview.loadUrl(navigableWebSource.get().getUrl());
        }

        // The fragment starts in the loading state, so cancel rather than refresh shows while the
        // first page loads.
        isReloading = true;

        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching both clients stops late callbacks from reaching this fragment after it is
        // destroyed.
        webview.setWebChromeClient(null);
        webview.setWebViewClient(null);
        webview = null;
    }

    /**
     * It is Serializable so it can travel inside the arguments bundle through newFragment.
     */
    public interface NavigableWebSource extends Serializable {
        String getToolbarTitle();

        String getUrl();
    }

    public static class UrlNavigableWebSource implements NavigableWebSource {
        private final String url;
        private final String urlDomain;

        public UrlNavigableWebSource(String url) {
            this.url = url;
            this.urlDomain = getUrlDomain(url);
        }

        /**
         * HttpUrl.parse returns null for anything that is not a well-formed http or https URL, and
         * the title is then empty. Otherwise the title is only the host, without scheme, port or
         * path.
         */
        private String getUrlDomain(String url) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            return httpUrl == null ? "" : httpUrl.host();
        }

        @Override
        public String getToolbarTitle() {
            return urlDomain;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    @Override
    public Optional<String> getToolbarTitle() {
        // navigableWebSource stays null until onCreateView runs, and the null checks let this fall
        // back to the title read from the arguments. A present source wins with its own title,
        // then a present toolbar title; otherwise the result is absent.
        toolbarTitle = (Optional<String>) getArguments().getSerializable(TOOLBAR_TITLE_ARGUMENT_KEY);
        return navigableWebSource != null && navigableWebSource.isPresent() ? Optional.of(navigableWebSource.get().getToolbarTitle())
                : toolbarTitle != null && toolbarTitle.isPresent() ? toolbarTitle : Optional.<String>absent();

    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        // The title's font, size and casing all come from the property references for the
        // web-domain navbar title.
        return Optional.of(FontRef.WEB_DOMAIN_NAVBAR_TITLE.get());
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.of(FontSizeRef.WEB_DOMAIN_NAVBAR_TITLE.get());
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        return BoolRef.WEB_DOMAIN_NAVBAR_TITLE_ALL_UPPERCASE.get();
    }

    @Override
    public String getBarcelonaFragmentTag() {
        // The tag is the class name, so every instance of this fragment shares it.
        return NavigableWebFragment.class.getName();
    }

    // Private

    private void updateView() {

        // Returns early once onDestroy has cleared webview.
        if (webview == null) {
            return;
        }

        // Each arrow is enabled and tinted from the WebView's own history, using the enabled or
        // disabled color from ColorRef.
        backButton.setEnabled(webview.canGoBack());
        Util.setDrawableTint(backButton.getDrawable(),
                webview.canGoBack() ?
                        ColorRef.WEB_VIEW_NAVIGATION_ICON_ENABLED.get() : ColorRef.WEB_VIEW_NAVIGATION_ICON_DISABLED.get());

        forwardButton.setEnabled(webview.canGoForward());
        Util.setDrawableTint(forwardButton.getDrawable(),
                webview.canGoForward() ?
                        ColorRef.WEB_VIEW_NAVIGATION_ICON_ENABLED.get() : ColorRef.WEB_VIEW_NAVIGATION_ICON_DISABLED.get());

        // Exactly one of refresh and cancel is visible: cancel while a load is under way, refresh
        // otherwise.
        refreshButton.setVisibility(isReloading ? View.INVISIBLE : View.VISIBLE);
        cancelButton.setVisibility(isReloading ? View.VISIBLE : View.INVISIBLE);
    }

    private void configureNavigationButtons() {
        View view = getView();
        if (view == null) {
            return;
        }

        forwardButton = view.findViewById(R.id.navigable_web_fragment_forward_button);
        backButton = view.findViewById(R.id.navigable_web_fragment_back_button);
        refreshButton = view.findViewById(R.id.navigable_web_fragment_refresh_button);
        cancelButton = view.findViewById(R.id.navigable_web_fragment_cancel_button);

        // Refresh and cancel are tinted once with the enabled color, while the arrows are
        // re-tinted in updateView because their state changes.
        Util.setDrawableTint(refreshButton.getDrawable(), ColorRef.WEB_VIEW_NAVIGATION_ICON_ENABLED.get());
        Util.setDrawableTint(cancelButton.getDrawable(), ColorRef.WEB_VIEW_NAVIGATION_ICON_ENABLED.get());

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading state is set before navigating so cancel appears at once;
                // onPageStarted sets it again when the page begins.
                if (webview.canGoForward()) {
                    isReloading = true;
                    webview.goForward();
                    updateView();
                }
                FirebaseCrashlytics.getInstance().log("Crashlytics.log forwardButton "+ getClass().getName());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webview.canGoBack()) {
                    isReloading = true;
                    webview.goBack();
                    updateView();
                }
                FirebaseCrashlytics.getInstance().log("Crashlytics.log backButton "+ getClass().getName());
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isReloading = true;
                webview.reload();
                updateView();
                FirebaseCrashlytics.getInstance().log("Crashlytics.log refreshButton "+ getClass().getName());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel clears the loading state itself instead of waiting for a page callback.
                isReloading = false;
                webview.stopLoading();
                updateView();
                FirebaseCrashlytics.getInstance().log("Crashlytics.log cancelButton "+ getClass().getName());
            }
        });
    }

    private void configureWebView() {
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageStarted and onPageFinished bracket isReloading, so the refresh/cancel swap
                // follows each page load.
                isReloading = false;
                updateView();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isReloading = true;
                updateView();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // A resource load seen at 100% progress also ends the loading state, apart from
                // onPageFinished.
                if (webview.getProgress() == 100) {
                    isReloading = false;
                    updateView();
                }
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar reappears only after an earlier load hid it and a new load reports under
                // 100. For example, progress 40 after a finished page shows it again, and 100
                // hides it.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                progressBar.setProgress(progress);

                if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
    }
}
