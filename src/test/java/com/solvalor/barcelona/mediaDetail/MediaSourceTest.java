/*
 * Robolectric tests of the media sources behind the gallery and media screens, run against a local
 * NewsApiServer. Before each test the app config and the first page of the "local" section index
 * are fetched and stored, in that order. The database's formatted id for that list is kept for the
 * sources to look content up under. One test renders a gallery in ScrollingMediaActivity and
 * checks its cells; the other queries inline and content sources directly, including ones whose
 * element or content is missing.
 */
package com.solvalor.barcelona.mediaDetail;

import static com.solvalor.barcelona.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.common.base.Optional;
import com.solvalor.barcelona.TestApp;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.ScrollingMediaActivity;
import com.solvalor.barcelona.layout.ManagedViewHolder;
import com.solvalor.barcelona.layout.cells.ads.DFPAdCellView;
import com.solvalor.barcelona.layout.cells.gallery.GalleryImageCell;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.Host;
import com.solvalor.barcelona.util.BarcelonaImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import newsapi.NewsApiServer;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {
    private NewsApiServer server;
    private String localSection;

    @Before
    public void storeTheLocalSectionFromTheStandInServer() throws Exception {
        server = NewsApiServer.start();
        APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "test-api-key"));
        APIManager.INSTANCE.fetchAppConfiguration().get();
        // The index is stored after the config; page 0 is the only page fetched, and it holds the
        // stories and gallery the sources read.
        APIManager.INSTANCE.fetchIndexForSectionByListId("local", 0).get();
        // The sources take the database's formatted list id, not the raw "local".
        localSection = DatabaseManager.sharedInstance().getFormattedSectionListId("local");
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    @Test
    public void aStoredGalleryListsItsImagesLoadedThroughTheImageServiceThenAnAd() throws Exception {
        ContentMediaSource source = new ContentMediaSource("gallery-snow", localSection);
        Intent intent = ScrollingMediaActivity.createIntent(RuntimeEnvironment.getApplication(), source, Optional.absent());
        ScrollingMediaActivity activity = Robolectric.buildActivity(ScrollingMediaActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The rows arrive asynchronously and a RecyclerView only creates children during layout,
        // so every check measures and lays out the list again. Four children are the three gallery
        // images plus the ad cell.
        idleUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 5000);
            return list.getChildCount() == 4;
        });

        List<BarcelonaImageView> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ManagedViewHolder holder = (ManagedViewHolder) list.getChildViewHolder(list.getChildAt(i));
            assertTrue(holder.getViewManager() instanceof GalleryImageCell);
            images.add(holder.itemView.findViewById(R.id.cell_gallery_image_image_view));
            // Position i maps to image number i + 1, so the child at position 0 must point to
            // /originals/img-snow-1.png on the server.
            assertEquals(server.getBaseUrl() + "/originals/img-snow-" + (i + 1) + ".png",
                    images.get(i).getParameters().getOriginalImageURI().toString());
        }
        DFPAdCellView adCell = (DFPAdCellView) list.getChildAt(3);
        // The ad cell holds the view of its own ad as its first child.
        assertSame(adCell.getDFPAd().getAdView(), adCell.getChildAt(0));
        // The first image counts as loaded once Glide has set a decoded bitmap drawable on it.
        idleUntil(() -> images.get(0).getDrawable() instanceof GlideBitmapDrawable);
        assertEquals("In pictures: the first snowfall", source.getContainingContent().get().getHeadline());
    }

    @Test
    public void inlineSourcesTakeTheMediaOfOneElementOfTheStoryAndFailForMissingOnes() throws Exception {
        // Element 1 of the story is the one whose image is expected below; the source has to
        // return just that image.
        InlineImageSource image = new InlineImageSource("story-storm", localSection, 1);
        List<MediaContentElement> media = new ArrayList<>(image.getMediaCollection().get());
        assertEquals(1, media.size());
        assertTrue(((ImageContentElement) media.get(0)).getUrl().toString().endsWith("/originals/img-storm.png"));
        assertEquals("Storm brings heavy snow to the city", image.getContainingContent().get().getHeadline());
        assertTrue(image.getSharer(RuntimeEnvironment.getApplication(), 0, Optional.absent(), Optional.absent()).isPresent());
        // The collection has a single item, so a sharer exists for position 0 and not for position
        // 1.
        assertFalse(image.getSharer(RuntimeEnvironment.getApplication(), 1, Optional.absent(), Optional.absent()).isPresent());

        for (MediaCollectionSource missing : new MediaCollectionSource[]{
                new InlineGallerySource("story-storm", localSection, 0),
                new ContentMediaSource("no-such-story", localSection)}) {
            try {
                // A source that cannot resolve its media fails its future, and get() rethrows that
                // failure as an ExecutionException. A result instead fails the test, with the
                // source's toString as the message.
                missing.getMediaCollection().get();
                fail(missing.toString());
            } catch (ExecutionException expected) {
                // a text element has no media; a key not stored has no content
            }
        }
    }
}
