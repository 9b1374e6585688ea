package com.solvalor.barcelona.activities.dynamic;

import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.fragments.BarcelonaFragment;

/**
 * Loads, possibly asynchronously, the fragment a PresentationManager wants shown.
 */
public interface FragmentLoader {
    /**
     * May also throw instead of returning a failed future. DynamicFragmentController treats that
     * as a failed load.
     */
    ListenableFuture<BarcelonaFragment> loadFragment();
}
