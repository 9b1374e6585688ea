package com.solvalor.barcelona.activities.dynamic;

import com.google.common.base.Optional;

/**
 * Manages one presentation: which fragment to load and how the toolbar looks meanwhile.
 */
public interface PresentationManager extends ToolbarConfiguration {
    /**
     * Pass Optional.absent() to clear the delegate.
     */
    void setDelegate(Optional<PresentationManagerDelegate> presentationManagerDelegate);

    /**
     * DynamicFragmentController reads this on every load, not once.
     */
    FragmentLoader getFragmentLoader();

    /**
     * Called once the presentation is no longer shown.
     */
    void cleanUp();
}
