/*
 * Robolectric tests that drive single views directly, without a server: loaders, native views of
 * hybrid story pages, gallery previews, story cells and image views. Each test builds a fresh bare
 * activity to inflate layouts into. content() turns the JSON of ContentStore into a Content with a
 * fixed modified time, so byline output is predictable. Events records every object it receives,
 * either as an EventBus subscriber or as the click listener passed to a gallery preview.
 */
package com.solvalor.barcelona.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;
import com.solvalor.barcelona.ContentLoadingView;
import com.solvalor.barcelona.NativeViewManager;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewView;
import com.solvalor.barcelona.layout.cells.story.SmallStoryCell;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.util.BarcelonaImageView;
import com.solvalor.barcelona.util.BarcelonaImageViewParameters;
import com.solvalor.barcelona.util.Util;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeView;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import newsapi.ContentStore;

/**
 * Views the story pages and index cells are built from, rebound and driven as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static Activity activity() {
        // setup() takes the activity through create, start and resume, so it has a window and a
        // theme for inflation.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The stand-in's content with the given id, modified at half past noon in Winnipeg. */
    private static Content content(String id) {
        // ContentStore is only used for its JSON here, so the unreachable base URL on port 1 is
        // never contacted. modified_on is overwritten with 17:30 UTC, which is 12:30 local time in
        // the zone the byline test sets, five hours behind UTC.
        return Content.FROM_JSON_FACTORY.createFromJSON(new ContentStore("http://127.0.0.1:1").content(id).put("modified_on", "2024-09-10T17:30:00Z"));
    }

    /**
     * Guava's EventBus routes an event to subscribers of any of its supertypes, so a subscriber
     * taking Object receives every event posted.
     */
    public static class Events {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    }

    @Test
    public void showingTheLoaderDuringItsFadeOutLeavesItShown() {
        ContentLoadingView loader = (ContentLoadingView) LayoutInflater.from(activity()).inflate(R.layout.activity_content_loading_view, null);
        // The loader is shown first, so the animated calls start from the visible state.
        loader.showLoading(true);
        loader.showLoadingAnimated(false);
        loader.showLoadingAnimated(true);
        // Two seconds of looper time let any pending fade finish; a fade-out that was not
        // cancelled by the later show would leave the loader hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, loader.getVisibility());
    }

    @Test
    public void aVideoPlayerLayoutThatFailsToInflateLeavesOnlyThePlaceholder() {
        // Every service but the layout inflater comes from the activity. The returned inflater
        // throws on inflate(int, ViewGroup, boolean), which the two-argument inflate also calls.
        // cloneInContext returns the same inflater, so views that clone it still fail.
        Context failingInflation = new ContextWrapper(activity()) {
            @Override
            public Object getSystemService(String name) {
                return !LAYOUT_INFLATER_SERVICE.equals(name) ? super.getSystemService(name) : new LayoutInflater(this) {
                    @Override
                    public LayoutInflater cloneInContext(Context context) {
                        return this;
                    }

                    @Override
                    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
                        throw new InflateException("no player");
                    }
                };
            }
        };
        VideoContentElement video = new VideoContentElement(Optional.absent(), Optional.of("owXk3tnq2aE"), Optional.of("youtube"),
                Optional.absent(), Optional.absent(), Optional.absent(), Optional.absent(), Optional.absent());
        NativeView nativeView = NativeViewManager.videoHeaderNativeView(video, new HybridWebView(failingInflation));
        // With no player view, only the HTML placeholder is left, and it is tied to the native
        // view through its uuid.
        assertNull(nativeView.getView());
        assertTrue(nativeView.getHtml().contains(nativeView.getUuid()));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theBylineShowsLocalNoonAsTwelveAndSpacesItsAuthorsByThreeDp() {
        DateTimeZone deviceZone = DateTimeZone.getDefault();
        // The default zone is global to the JVM and is restored in the finally block, so later
        // tests see the device zone again.
        DateTimeZone.setDefault(DateTimeZone.forID("America/Winnipeg"));
        ViewGroup byline;
        try {
            byline = NativeViewManager.storyDetailBylineNativeView((Story) content("story-storm"), new HybridWebView(activity())).getView();
        } finally {
            DateTimeZone.setDefault(deviceZone);
        }
        LinearLayout lines = byline.findViewById(R.id.cell_story_detail_byline_layout_container);
        // The author is the next-to-last line of the byline and the modified time is the last.
        TextView author = (TextView) lines.getChildAt(lines.getChildCount() - 2);
        assertEquals("Staff Reporter", author.getText().toString());
        // Under the xxhdpi qualifier the density is 3, so 3 dp comes to 9 px of bottom padding.
        assertEquals(Util.pixelsFromDp(3), author.getPaddingBottom());
        String modified = ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString();
        // The spaces around the time only match an hour written as "12"; a clock that showed noon
        // as 0 or 00 would fail. The text itself is the failure message.
        assertTrue(modified, modified.contains(" 12:30 "));
    }

    @Test
    public void aReusedGalleryPreviewDropsTheMoreIconAndTheEarlierImagesTap() {
        Activity activity = activity();
        // The layout is inflated against a throwaway FrameLayout with attachToRoot false, so its
        // layout params are built without attaching it. The preview is the first child of the
        // layout's root.
        GalleryPreviewView preview = (GalleryPreviewView) ((ViewGroup) LayoutInflater.from(activity)
                .inflate(R.layout.gallery_preview_view_tabloid, new FrameLayout(activity), false)).getChildAt(0);
        Events taps = new Events();
        preview.setMediaClickListener(taps);
        Content gallery = content("gallery-snow");

        // The configured "more" format of the paper shows its icon; the list view text has none.
        preview.configureForMedia(gallery, false, false, true, true);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.gallery_preview_view_more_image).getVisibility());
        // Only the second flag differs from the call above, and it alone makes the icon GONE.
        preview.configureForMedia(gallery, true, false, true, true);
        assertEquals(View.GONE, preview.findViewById(R.id.gallery_preview_view_more_image).getVisibility());

        // A story without media gets the placeholder, which reports no tap.
        preview.configureForMedia(null, false, false, true, true);
        preview.findViewById(R.id.gallery_preview_view_full_image).performClick();
        assertTrue(taps.events.isEmpty());
    }

    @Test
    public void aStoryCellLayoutWithoutTheOptionalShareButtonMakesACell() {
        Activity activity = activity();
        View cell = LayoutInflater.from(activity).inflate(R.layout.cell_story_small_tabloid, new FrameLayout(activity), false);
        View share = cell.findViewById(R.id.share);
        ((ViewGroup) share.getParent()).removeView(share);
        assertNotNull(new SmallStoryCell(cell).getTitleView());
    }

    @Test
    public void aPageBuiltInCodePlacesANativeViewWithoutLayoutParamsWhereThePageReportsIt() {
        Activity activity = activity();
        HybridWebView page = new HybridWebView(activity);
        FrameLayout view = new FrameLayout(activity);
        // The FrameLayout has no layout params of its own, so the page must create them when it
        // places the view.
        NativeView nativeView = new NativeView(view, "<div></div>", NativeView.NativeViewLayoutOptions.UseNativeViewSize);
        page.addNativeViews(Collections.singletonList(nativeView));
        // The reported rectangle starts 10 px from the left and 20 px from the top, and is 100 px
        // wide and 50 px tall; its top of 20 is expected as the layout params' y.
        page.nativeViewHolderLocationsDidChange(Collections.singletonMap(nativeView.getUuid(), new Rect(10, 20, 110, 70)));
        assertSame(page, view.getParent());
        assertEquals(20, ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).y);
    }

    @Test
    public void parametersThatTrackNeitherSizeStillLoadTheImage() {
        BarcelonaImageView image = new BarcelonaImageView(activity());
        // WRAP_CONTENT in both dimensions gives the image no fixed width or height to track.
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Events events = new Events();
        image.getEventBus().register(events);
        image.setParameters(new BarcelonaImageViewParameters(URI.create("http://127.0.0.1:1/a.jpg")));
        // Only the first event is checked, so the test passes as soon as a reload has begun; the
        // image behind the port-1 URL never has to load.
        assertTrue(!events.events.isEmpty() && events.events.get(0) instanceof BarcelonaImageView.BarcelonaImageViewEventBeginReload);
    }
}
