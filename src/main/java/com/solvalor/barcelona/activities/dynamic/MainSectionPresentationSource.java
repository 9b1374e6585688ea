/*
 * Supplies the manager for the main section screen. Each manager starts with no toolbar title and
 * the masthead shown. Its loader first makes sure the app config is available, then builds the
 * main section's index at depth 0 with this source's parent navigation context.
 */
package com.solvalor.barcelona.activities.dynamic;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.fragments.IndexFragment;
import com.solvalor.barcelona.requests.APIManager;

/**
 * Presents the index of the main section, under the masthead, at category depth 0. The main
 * section and the index's ads come from the app config, so the config is fetched first when none
 * is stored.
 */
public class MainSectionPresentationSource implements PresentationSource {
    public static final long serialVersionUID = 1;

    /**
     * Passed unchanged to every index fragment this source builds.
     */
    private final Optional<NavigationContext> parentNavigationContext;

    public MainSectionPresentationSource(Optional<NavigationContext> parentNavigationContext) {
        this.parentNavigationContext = parentNavigationContext;
    }

    @Override
    public PresentationManager newPresentationManager(Context context) {
        // The context is not used; each call returns a new manager sharing this source's parent
        // context.
        return new MainSectionPresentationManager();
    }

    private class MainSectionPresentationManager extends AbstractBarcelonaFragmentPresentationManager {
        private MainSectionPresentationManager() {
            setToolbarTitleWhenNoFragment(Optional.<String>absent());
            setShouldShowMastheadWhenNoFragment(true);
            setFragmentLoader(new FragmentLoader() {
                @Override
                public ListenableFuture<BarcelonaFragment> loadFragment() {
                    // Starting from an already completed null future lets the config fetch run as
                    // an async transform. If the fetch fails, the returned future fails too, so
                    // the controller shows an error instead of the index.
                    ListenableFuture<Void> appConfigFuture = Futures.transformAsync(Futures.<Void>immediateFuture(null),
                            APIManager.<Void>fetchAppConfigIfNecessaryOrForcedFunction(false), MoreExecutors.directExecutor());
                    return Futures.transform(appConfigFuture, new Function<Void, BarcelonaFragment>() {
                        @Override
                        public BarcelonaFragment apply(Void input) {
                            // Because of the direct executor, this runs on whichever thread
                            // completed the config future.
                            return IndexFragment.newInstance(0, new IndexFragment.MainSectionIndexSource(), parentNavigationContext);
                        }
                    }, MoreExecutors.directExecutor());
                }
            });
        }
    }
}
