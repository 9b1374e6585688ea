/*
 * Shows a font size settings screen: a sample article rendered in a web view from a Mustache
 * template, with the inline font size control from FontSizeChanger attached, and a toolbar titled
 * with the font settings string. onCreate binds the views first. configureWebView then sets up the
 * control and the sample text through configureContent, builds the template values and loads the
 * HTML. configureToolbar sets up the title and up button last.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.FontSizeChanger;
import com.solvalor.barcelona.util.Util;
import com.samskivert.mustache.Mustache;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;

public class FontSizeActivity extends BarcelonaActivity {

    /**
     * Renders the sample article, and is also handed to FontSizeChanger together with the inline
     * control.
     */
    private WebView webView;
    ViewGroup inlineFontViewer;
    /**
     * Body HTML of the sample article from string resources. configureContent sets it and
     * buildTemplateMap parses it, so it must be assigned before the template is filled.
     */
    String mainContentHtml;
    RelativeLayout mainLayout;

    public static Intent createIntent(Context context) {
        return new Intent(context, FontSizeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start " + this.getClass().getName());
        setContentView(R.layout.activity_font_size);
        mainLayout = findViewById(R.id.activity_font_size_root_layout);

        getWindow().getDecorView().setBackgroundColor(ColorRef.SETTINGS_FONT_SIZE_UNSELECTED_BACKGROUND.get());

        webView = findViewById(R.id.activity_font_size_web_view);
        // Default chrome and view clients keep page handling inside this web view. JavaScript is
        // enabled before configureWebView loads any content.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);


        inlineFontViewer = findViewById(R.id.inline_font_size_view);


        // Must come after the findViewById calls above, since configureContent passes both webView
        // and inlineFontViewer to FontSizeChanger.
        configureWebView();
        configureToolbar();
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finish " + this.getClass().getName());

        mainLayout.setBackgroundColor(Util.swapColoursForMode(Color.WHITE, Color.BLACK));
    }

    private void configureWebView() {
        configureContent();

        String template;
        
        // If the article template cannot be read, the error is logged and the method returns. The
        // web view is left with no content, while the toolbar and background are still set up.
        try {
            template = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.article_detail, "UTF-8");
        } catch (Throwable throwable) {
            Log.exception(throwable, "Error reading R.raw.article_detail");
            return;
        }

        // The template is compiled on every call and filled from buildTemplateMap. The page is
        // loaded with a null base URL, so relative references have no site to resolve against.
        String  html  = Mustache.compiler().compile(template).execute(buildTemplateMap());
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private void configureContent() {
        // Passes the inline viewer and web view to FontSizeChanger along with several values: the
        // selected and unselected colours, the caption, the title font, colour and size, the cell
        // background, and a run of flags.
        FontSizeChanger.configureInlineFontView(inlineFontViewer,
                webView,
                ColorRef.SETTINGS_FONT_SIZE_SELECTED_BACKGROUND.get(),
                ColorRef.SETTINGS_FONT_SIZE_UNSELECTED_BACKGROUND.get(),
                true,
                webView.getContext().getResources().getString(R.string.activity_font_size_changer_caption),
                FontRef.CTA_TITLE_LABEL.get(),
                ColorRef.STORY_DETAIL_HEADLINE.get(),
                FontSizeRef.CTA_TITLE_LABEL.get().floatValue(),
                ColorRef.CTA_CELL_BACKGROUND.get().intValue(),
                false,
                false,
                false,
                false);

        mainContentHtml = getResources().getString(R.string.activity_font_size_changer_fake_article);
    }

    private Map<String, String> buildTemplateMap() {
        String css;
        try {
            css = Util.readRawResource(BarcelonaApplication.getApplication().getApplicationContext(), R.raw.story_body, "UTF-8");
        } catch (Throwable throwable) {

            Log.exception(throwable, "Error reading R.raw.story_body");
            // Unlike the template read in configureWebView, a missing stylesheet is rethrown as a
            // RuntimeException. It is not caught on the way out, so it propagates out of onCreate.
            throw new RuntimeException(throwable);
        }

        // Jsoup wraps the string in a full document. Only the inner HTML of its body goes into the
        // content slot, so any head content in the resource is dropped.
        org.jsoup.nodes.Document dom = Jsoup.parse(mainContentHtml);
        String content = dom.body().html();
        String paperType = StringRef.PAPER_TYPE.get();
        String propertyShortName = StringRef.PROPERTY_SHORT_NAME.get();

        Map<String, String> values = new HashMap<>();
        values.put("paperType", paperType);
        values.put("propertyShortName", propertyShortName);
        values.put("css", css);
        values.put("header", "");
        values.put("content", content);
        values.put("footer", "");
        values.put("deviceClass", "phone");
        // The stored font size's CSS class sets the sample text size; when nothing is stored, the
        // value is an empty string.
        values.put("textFontSize", FontSizeChanger.isFontSizeStored() ? FontSizeChanger.getStoredFontSize().get().getCssClass() : "");

        return values;
    }

    private void configureToolbar() {
        BarcelonaToolbarContainer barcelonaToolbarContainer =
                findViewById(R.id.activity_font_size_toolbar_wrapper);

        barcelonaToolbarContainer.setMastheadVisible(false);

        BarcelonaToolbar toolbar =
                barcelonaToolbarContainer.findViewById(R.id.barcelona_toolbar);

        TextView toolbarTitleText = barcelonaToolbarContainer.findViewById(R.id.barcelona_toolbar_container_title_text_view);
        toolbarTitleText.setVisibility(View.VISIBLE);

        barcelonaToolbarContainer.applyTitleTextAttributes(
                getResources().getString(R.string.settings_font_settings).toUpperCase(),
                FontRef.SECTION_NAVBAR_TITLE.get(),
                FontSizeRef.SECTION_NAVBAR_TITLE.get(),
                Util.swapColoursForMode(ColorRef.NAVIGATION_BAR_TINT.get(), Color.WHITE), true);


        // Up is shown and the built-in title hidden because the container's title text view
        // already carries the title applied above.
        if ( toolbar != null ){
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Util.tintToolbarBackButton(actionBar, this);
        }
    }
}
