package com.solvalor.barcelona.activities.dynamic;

import android.content.Context;

import java.io.Serializable;

/**
 * Describes what a dynamic screen shows. It travels in intents, so it must be Serializable, and it
 * builds a fresh PresentationManager for each screen that presents it.
 */
public interface PresentationSource extends Serializable {
    /**
     * Called in DynamicFragmentController.initialize with the screen's activity. Implementations
     * here ignore the context.
     */
    PresentationManager newPresentationManager(Context context);
}
