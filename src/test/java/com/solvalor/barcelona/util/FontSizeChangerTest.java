/*
 * Runs FontSizeActivity and FontSizeChanger under Robolectric and checks two paths. In the first,
 * a size picked in the inline control is stored, applied to the open page by a script URL, and
 * written into the body class of the next page built. In the second, the story-header control is
 * offered for three counts and then hidden, and it is hidden for good once a size is picked.
 */
package com.solvalor.barcelona.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvalor.barcelona.PreferencesKeys;
import com.solvalor.barcelona.TestApp;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.FontSizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontSizeChangerTest {

    /** The page is given as HTML with a base URL: data given to loadData is read as a URL, cut at the stylesheet's first '#'. */
    private static String pageOf(FontSizeActivity activity) {
        // Reads the shadow's record of the last loadDataWithBaseURL call, so a later change made
        // through loadUrl does not show up here.
        return shadowOf((WebView) activity.findViewById(R.id.activity_font_size_web_view)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Checks that the large button stores font-size-large and that both the live page and a
     * reopened activity pick it up.
     */
    @Test
    public void aSizeChosenInFontSettingsRestylesThePageAndIsReadBackAsItsCssClass() {
        FontSizeActivity activity = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        // No size is stored yet, so the body class is empty.
        assertTrue(pageOf(activity).contains("<body class=\"\">"));
        // Stylesheet text that follows a '#' is present, which shows the whole page went through
        // loadDataWithBaseURL rather than being cut.
        assertTrue(pageOf(activity).contains("color: #212121;"));

        activity.findViewById(R.id.inline_font_size_view).findViewById(R.id.inline_font_size_view_large_button).performClick();

        assertEquals("font-size-large", FontSizeChanger.getStoredFontSize().get().getCssClass());
        WebView webView = activity.findViewById(R.id.activity_font_size_web_view);
        // The open page is not rebuilt; the size reaches it as a loaded URL whose script ends by
        // adding the class.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("c.add('font-size-large');})()"));
        // A fresh activity reads the stored size when it builds its page, so the class is there
        // from the start.
        FontSizeActivity reopened = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        assertTrue(pageOf(reopened).contains("<body class=\"font-size-large\">"));
    }

    /**
     * Checks that the control is offered while its shown count is under three, and that choosing a
     * size hides it even after the count is cleared.
     */
    @Test
    public void storyHeadersOfferTheControlThreeTimesAndNotOnceASizeIsChosen() {
        // Each processInlineFontViews call counts one showing; the offer holds for shown = 0, 1
        // and 2 and is gone after the third.
        for (int shown = 0; shown < 3; shown++) {
            assertTrue(FontSizeChanger.shouldDisplayInlineFontViewer());
            FontSizeChanger.processInlineFontViews();
        }
        assertFalse(FontSizeChanger.shouldDisplayInlineFontViewer());

        // Clearing the stored count brings the offer back; commit writes at once, so the next read
        // sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove(PreferencesKeys.getPreferencesKeyInlineFontSizeViews()).commit();
        assertTrue(FontSizeChanger.shouldDisplayInlineFontViewer());
        WebView story = new WebView(RuntimeEnvironment.getApplication());
        // Only the small button of the built control is used; the other arguments are not checked
        // by this test.
        ViewGroup control = FontSizeChanger.getInlineFontChangerView(LayoutInflater.from(story.getContext()), story, 1, 2,
                true, "Text size", Typeface.DEFAULT, 3, 14f, 4, false, false, false);
        control.findViewById(R.id.inline_font_size_view_small_button).performClick();
        // Picking a size hides the control even though the count was just set back to zero.
        assertFalse(FontSizeChanger.shouldDisplayInlineFontViewer());
        assertEquals(FontSizeChanger.FontSize.SMALL, FontSizeChanger.getStoredFontSize().get());
    }
}
