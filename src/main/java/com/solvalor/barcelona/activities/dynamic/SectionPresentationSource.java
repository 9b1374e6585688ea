/*
 * Supplies a manager for one section screen. Until a fragment is ready, the toolbar shows the
 * section title in the section title font and size, with no masthead, upper-cased according to the
 * configured flag. The loader goes straight to the index when a list id was given. Otherwise it
 * reads the section from the database and picks an index for the section's list id, a web page for
 * its url, or fails when the section has neither.
 */
package com.solvalor.barcelona.activities.dynamic;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.fragments.IndexFragment;
import com.solvalor.barcelona.fragments.NavigableWebFragment;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;

/**
 * Presents one section of the section list: the index of its list, or its web page when the
 * section has a url and no list. The section is looked up by its key in the "sections" collection,
 * unless the list id is given.
 */
public class SectionPresentationSource implements PresentationSource {
    public static final long serialVersionUID = 1;

    /**
     * The key of the section in the "sections" collection, read only when listId is absent.
     */
    private final String sectionDatabaseId;
    private final String title;
    /**
     * Passed to ListIdIndexSource along with the title for every index built.
     */
    private final Optional<String> parentTitle;
    private final AdPathParams adPathParams;
    /**
     * 0 for a section, 1 for a subsection, 2 for a sub-subsection.
     */
    private final int categoryDepth;
    /**
     * When present, the loader skips the database read entirely.
     */
    private final Optional<String> listId;

    public SectionPresentationSource(String sectionDatabaseId, String title, Optional<String> parentTitle,
                                     AdPathParams adPathParams, int categoryDepth, Optional<String> listId) {
        this.sectionDatabaseId = sectionDatabaseId;
        this.title = title;
        this.parentTitle = parentTitle;
        this.adPathParams = adPathParams;
        this.categoryDepth = categoryDepth;
        this.listId = listId;
    }

    @Override
    public PresentationManager newPresentationManager(Context context) {
        // The context is ignored; each screen gets its own manager built from this source's
        // fields.
        return new SectionPresentationManager();
    }

    /**
     * Every index gets this source's depth, ad params, title and parent title, and no parent
     * navigation context.
     */
    private BarcelonaFragment newIndexFragment(String sectionListId) {
        return IndexFragment.newInstance(categoryDepth,
                new IndexFragment.ListIdIndexSource(sectionListId, adPathParams, title, parentTitle),
                Optional.<NavigationContext>absent());
    }

    private class SectionPresentationManager extends AbstractBarcelonaFragmentPresentationManager {
        private SectionPresentationManager() {
            setToolbarTitleWhenNoFragment(Optional.of(title));
            setToolbarTitleTypefaceWhenNoFragment(Optional.of(FontRef.SECTION_NAVBAR_TITLE.get()));
            setToolbarTitleFontSizeWhenNoFragment(Optional.of(FontSizeRef.SECTION_NAVBAR_TITLE.get()));
            setShouldShowMastheadWhenNoFragment(false);
            setShouldUppercaseToolbarTitleWhenNoFragment(BoolRef.INDEX_NAVBAR_TITLE_ALL_UPPERCASE.get());
            setFragmentLoader(new SectionFragmentLoader());
        }
    }

    private class SectionFragmentLoader implements FragmentLoader {
        @Override
        public ListenableFuture<BarcelonaFragment> loadFragment() {
            if (listId.isPresent()) {
                // The future is already complete, so the controller can deliver the fragment
                // without any database work.
                return Futures.immediateFuture(newIndexFragment(listId.get()));
            }

            // If this fetch fails, the transformed future below fails as well, so the controller
            // treats it as a failed load.
            ListenableFuture<Section> sectionFuture = DatabaseManager.fetchCheckedObject(
                    DatabaseManager.sharedInstance().getReadConnection(), "sections", sectionDatabaseId, Section.class);

            return Futures.transform(sectionFuture, new Function<Section, BarcelonaFragment>() {
                @Override
                public BarcelonaFragment apply(Section section) {
                    // The list id wins over the url, so a section that has both shows its index.
                    if (section.getListId().isPresent()) {
                        return newIndexFragment(section.getListId().get());
                    }
                    if (section.getUrl().isPresent()) {
                        return NavigableWebFragment.newFragment(
                                Optional.<NavigableWebFragment.NavigableWebSource>of(
                                        new NavigableWebFragment.UrlNavigableWebSource(section.getUrl().get().toString())),
                                Optional.<NavigationContext>absent(),
                                Optional.of(title));
                    }
                    // Thrown inside the transform function, so the returned future fails with this
                    // exception and the controller's failure callback receives it.
                    throw new IllegalStateException(String.format("Section %s has neither a list id nor a url", title));
                }
            }, MoreExecutors.directExecutor());
        }
    }
}
