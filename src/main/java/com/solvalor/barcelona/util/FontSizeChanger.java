package com.solvalor.barcelona.util;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;
import com.solvalor.barcelona.R;

import java.util.Locale;

/**
 * The reader's story text size: stored in the preferences, applied to story pages as a CSS class
 * on the page body, and chosen with the inline font size control (in the font settings screen,
 * and in the header of the first few stories read before a size is chosen).
 */
public class FontSizeChanger {

    /**
     * The story headers show the inline control this many times at most.
     */
    private static final int INLINE_FONT_VIEW_DISPLAY_LIMIT = 3;

    /**
     * The constant's name is what the preferences store. Renaming a constant loses a stored choice
     * of it, which then reads as no size chosen.
     */
    public enum FontSize {
        SMALL("font-size-small", 0.85f, R.id.inline_font_size_view_small_button),
        MEDIUM("font-size-medium", 1f, R.id.inline_font_size_view_medium_button),
        LARGE("font-size-large", 1.2f, R.id.inline_font_size_view_large_button),
        EXTRA_LARGE("font-size-extra-large", 1.4f, R.id.inline_font_size_view_extra_large_button);

        private final String cssClass;
        /**
         * Scales a button's "A" only when showSymbols is set: at a text size of 16, LARGE's 1.2f
         * draws its button at 19.2.
         */
        private final float scale;
        @IdRes
        private final int buttonId;

        FontSize(String cssClass, float scale, @IdRes int buttonId) {
            this.cssClass = cssClass;
            this.scale = scale;
            this.buttonId = buttonId;
        }

        public String getCssClass() {
            return cssClass;
        }
    }

    /**
     * The application's default preferences, so every caller reads and writes the same stored
     * values.
     */
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
    }

    public static boolean isFontSizeStored() {
        return getStoredFontSize().isPresent();
    }

    public static Optional<FontSize> getStoredFontSize() {
        String name = getPreferences().getString(PreferencesKeys.getPreferencesKeyFontSize(), null);
        // A stored name that matches no constant yields absent, as if no size had been chosen.
        return name == null ? Optional.<FontSize>absent() : Enums.getIfPresent(FontSize.class, name);
    }

    private static void storeFontSize(FontSize fontSize) {
        // apply() writes to disk in the background, but reads in this process see the new value at
        // once.
        getPreferences().edit().putString(PreferencesKeys.getPreferencesKeyFontSize(), fontSize.name()).apply();
    }

    /**
     * Whether a story header should offer the inline control: only until a size is chosen, and
     * only a few times.
     */
    public static boolean shouldDisplayInlineFontViewer() {
        // The counter starts at 0, so with a limit of 3 the control is offered at counts 0, 1 and
        // 2, as long as each display is counted with processInlineFontViews.
        return !isFontSizeStored()
                && getPreferences().getInt(PreferencesKeys.getPreferencesKeyInlineFontSizeViews(), 0) < INLINE_FONT_VIEW_DISPLAY_LIMIT;
    }

    /**
     * Counts one more display of the inline control in a story header.
     */
    public static void processInlineFontViews() {
        SharedPreferences preferences = getPreferences();
        int views = preferences.getInt(PreferencesKeys.getPreferencesKeyInlineFontSizeViews(), 0);
        preferences.edit().putInt(PreferencesKeys.getPreferencesKeyInlineFontSizeViews(), views + 1).apply();
    }

    /**
     * Inflates the inline control for a story page, laid out by the web view it is shown in.
     */
    public static ViewGroup getInlineFontChangerView(LayoutInflater inflater, WebView webView,
                                                     int selectedBackgroundColor, int unselectedBackgroundColor,
                                                     boolean showSymbols, String caption, Typeface typeface,
                                                     int textColor, float textSize, int ctaBackgroundColor,
                                                     boolean fontSizeAvailable, boolean showTooltip, boolean userLandscape) {
        // Inflated against webView for its layout parameters, but not attached to it here.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.inline_font_size_view, webView, false);
        configureInlineFontView(view, webView, selectedBackgroundColor, unselectedBackgroundColor, showSymbols, caption,
                typeface, textColor, textSize, ctaBackgroundColor, fontSizeAvailable, showTooltip, userLandscape, true);
        return view;
    }

    /**
     * Fills the inline control (the inline_font_size_view layout): the caption and one button per
     * size, the stored size marked selected. A tap stores that size and applies it to the page in
     * webView at once. With showSymbols each button's "A" is drawn at the size it stands for.
     * The last four flags change nothing here.
     */
    public static void configureInlineFontView(final ViewGroup view, final WebView webView,
                                               final int selectedBackgroundColor, final int unselectedBackgroundColor,
                                               boolean showSymbols, String caption, Typeface typeface,
                                               int textColor, float textSize, int ctaBackgroundColor,
                                               boolean fontSizeAvailable, boolean showTooltip, boolean userLandscape,
                                               boolean inline) {
        view.setBackgroundColor(ctaBackgroundColor);

        TextView captionView = view.findViewById(R.id.inline_font_size_view_caption_text_view);
        captionView.setText(caption);
        captionView.setTypeface(typeface);
        captionView.setTextColor(textColor);
        captionView.setTextSize(textSize);

        // Null when no size, or an unknown one, is stored; then no button is marked selected.
        FontSize storedFontSize = getStoredFontSize().orNull();
        for (final FontSize fontSize : FontSize.values()) {
            TextView button = view.findViewById(fontSize.buttonId);
            button.setTypeface(typeface);
            button.setTextColor(textColor);
            // Without showSymbols, every button uses textSize as given.
            button.setTextSize(showSymbols ? textSize * fontSize.scale : textSize);
            button.setBackgroundColor(fontSize == storedFontSize ? selectedBackgroundColor : unselectedBackgroundColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    storeFontSize(fontSize);
                    // Every button is recoloured, since the previously selected one is not
                    // tracked.
                    for (FontSize each : FontSize.values()) {
                        view.findViewById(each.buttonId).setBackgroundColor(each == fontSize ? selectedBackgroundColor : unselectedBackgroundColor);
                    }
                    // Applies the size to the page already shown, without reloading it.
                    webView.loadUrl(getApplyFontSizeJavascript(fontSize));
                }
            });
        }
    }

    /**
     * Swaps the size class on the page body, where the article template puts the stored one.
     */
    private static String getApplyFontSizeJavascript(FontSize fontSize) {
        StringBuilder classes = new StringBuilder();
        for (FontSize each : FontSize.values()) {
            // Quotes each class and joins them with commas:
            // 'font-size-small','font-size-medium','font-size-large','font-size-extra-large'.
            classes.append(classes.length() == 0 ? "'" : ",'").append(each.getCssClass()).append("'");
        }
        // All size classes are removed before the chosen one is added, so the body never holds
        // two. Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, "javascript:(function(){var c=document.body.classList;c.remove(%s);c.add('%s');})()",
                classes, fontSize.getCssClass());
    }
}
