/*
 * Shows a web page or an HTML document in a WebView under a settings-styled toolbar title. Callers
 * pick one of three factory methods: a URI, an HTML string, or the name of an HTML asset that
 * onCreate reads as UTF-8. The URI takes precedence if present, then the HTML, and with neither
 * the WebView loads nothing.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.util.Util;

import java.io.IOException;
import java.net.URI;

public class SettingsWebViewActivity extends BarcelonaActivity {

    /**
     * Intent extra keys; the title is expected with every source kind because configureToolbar
     * uses it.
     */
    public static final String TITLE_INTENT_KEY = SettingsWebViewActivity.class.getName() + ".title";
    public static final String URI_INTENT_KEY = SettingsWebViewActivity.class.getName() + ".uri";
    public static final String HTML_STRING_INTENT_KEY = SettingsWebViewActivity.class.getName() + ".htmlString";
    public static final String HTML_ASSET_NAME_INTENT_KEY = SettingsWebViewActivity.class.getName() + ".htmlAssetName";

    private String title;
    /**
     * Filled only in onCreate from the intent; at load time the URI is checked before the HTML.
     */
    private Optional<URI> uri;
    private Optional<String> html;
    private WebView webView;

    public static Intent createURIIntent(Context context, URI uri, String title) {
        Intent intent = new Intent(context, SettingsWebViewActivity.class);
        intent.putExtra(URI_INTENT_KEY, uri);
        intent.putExtra(TITLE_INTENT_KEY, title);
        return intent;
    }

    public static Intent createHTMLIntent(Context context, String html, String title) {
        Intent intent = new Intent(context, SettingsWebViewActivity.class);
        intent.putExtra(HTML_STRING_INTENT_KEY, html);
        intent.putExtra(TITLE_INTENT_KEY, title);
        return intent;
    }

    public static Intent createHTMLAssetNameIntent(Context context, String htmlAssetName, String title) {
        Intent intent = new Intent(context, SettingsWebViewActivity.class);
        intent.putExtra(HTML_ASSET_NAME_INTENT_KEY, htmlAssetName);
        intent.putExtra(TITLE_INTENT_KEY, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());

        setContentView(R.layout.activity_settings_web_view);

        Intent intent = getIntent();

        uri = Optional.fromNullable((URI)intent.getSerializableExtra(URI_INTENT_KEY));

        html = Optional.fromNullable(intent.getStringExtra(HTML_STRING_INTENT_KEY));
        // The asset is read only when no HTML string was given; a read failure is rethrown
        // unchecked, so the activity fails to start.
        if (!html.isPresent() && intent.hasExtra(HTML_ASSET_NAME_INTENT_KEY)) {
            String htmlAssetName = intent.getStringExtra(HTML_ASSET_NAME_INTENT_KEY);
            try {
                html = Optional.of(Util.readAsset(BarcelonaApplication.getApplication(), htmlAssetName, "UTF-8"));
            } catch (IOException e) {
                throw new RuntimeException(e); // crash
            }
        }
        // Must be read before configureToolbar, which copies it into the title text view.
        title = intent.getStringExtra(TITLE_INTENT_KEY);

        webView = findViewById(R.id.activity_settings_web_view_web_view);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // let the WebView load links itself
                return false;
            }
        });

        // No masthead, and a back button is shown.
        configureToolbar(false, true);
        if (uri.isPresent()) {
            webView.loadUrl(uri.get().toString());
        } else if (html.isPresent()) {
            // A null base URL makes the WebView treat the content as about:blank, so relative
            // links in it have no base to resolve against.
            webView.loadDataWithBaseURL(null, html.get(), "text/html", "utf-8", null);
        }

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());
    }

    /**
     * The visible title is the container's text view, styled from the settings navbar refs and
     * uppercased when that flag is on; the action bar's own title is blanked so it does not show
     * twice.
     */
    private void configureToolbar(boolean usesMasthead, boolean showBackButton) {
        BarcelonaToolbarContainer tc = findViewById(R.id.activity_settings_toolbar_wrapper);

        tc.setMastheadVisible(usesMasthead);

        TextView titleTextView = tc.findViewById(R.id.barcelona_toolbar_container_title_text_view);
        String title = this.title;
        if (BoolRef.SETTINGS_NAVBAR_TITLE_ALL_UPPERCASE.get()) {
            // toUpperCase uses the device's default locale.
            title = title.toUpperCase();
        }
        titleTextView.setText(title);
        titleTextView.setTextColor(ColorRef.SETTINGS_NAVBAR_TITLE.get());
        titleTextView.setTypeface(FontRef.SETTINGS_NAVBAR_TITLE.get());
        titleTextView.setTextSize(FontSizeRef.SETTINGS_NAVBAR_TITLE.get());
        titleTextView.setVisibility(View.VISIBLE);

        BarcelonaToolbar toolbar = tc.findViewById(R.id.barcelona_toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle("");
                supportActionBar.setDisplayHomeAsUpEnabled(showBackButton);
                // The back arrow is tinted only when it is shown.
                if (showBackButton) {
                    Util.tintToolbarBackButton(supportActionBar, this);
                }
            }
        }
    }
}
