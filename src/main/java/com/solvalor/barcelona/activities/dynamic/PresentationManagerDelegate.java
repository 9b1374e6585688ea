package com.solvalor.barcelona.activities.dynamic;

/**
 * Told by a PresentationManager when what it presents changes.
 */
public interface PresentationManagerDelegate {
    /**
     * The toolbar values (title, masthead, title styling) changed.
     */
    void didChangeDisplayOptions();

    /**
     * A new loader replaced the previous one, so the fragment should be loaded again.
     */
    void didChangeFragmentLoader(FragmentLoader fragmentLoader);
}
