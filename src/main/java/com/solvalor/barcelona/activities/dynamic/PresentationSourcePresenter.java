package com.solvalor.barcelona.activities.dynamic;

/**
 * Something that can show a PresentationSource, for example by starting a new screen for it.
 */
public interface PresentationSourcePresenter {
    /**
     * Receives the source, not a manager. The screen that shows it builds its own manager from it.
     */
    void present(PresentationSource presentationSource);
}
