package com.solvalor.barcelona.layout;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Inflates a layout and wraps its root in a view manager.
 */
public interface ViewManagerFactory<T extends AbstractViewManager> {
    /**
     * With attachToParent true the root is added to parent, so parent must then be non-null.
     */
    T inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent);
}
