package com.solvalor.barcelona.layout;

import android.view.View;

/**
 * Owns one inflated view hierarchy and the behaviour bound to it. Subclasses need a public
 * constructor taking the root view, since AbstractViewManagerFactory creates them by reflection.
 */
public abstract class AbstractViewManager {

    private final View rootView;

    public AbstractViewManager(View rootView) {
        this.rootView = rootView;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Each call makes a new holder whose item view is this manager's root view.
     */
    public ManagedViewHolder createViewHolder() {
        return new ManagedViewHolder(this);
    }
}
