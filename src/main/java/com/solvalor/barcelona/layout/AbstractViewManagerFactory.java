package com.solvalor.barcelona.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import java.lang.reflect.Constructor;

/**
 * Factory for any view manager class with a public (View) constructor: inflates the given layout
 * and passes its root to that constructor.
 */
public class AbstractViewManagerFactory<T extends AbstractViewManager> implements ViewManagerFactory<T> {

    private final Class<T> viewManagerClass;
    @LayoutRes
    private final int layoutId;

    public AbstractViewManagerFactory(Class<T> viewManagerClass, @LayoutRes int layoutId) {
        this.viewManagerClass = viewManagerClass;
        this.layoutId = layoutId;
    }

    @Override
    public T inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the layout's own root is what the manager gets; attached after.
        View view = inflater.inflate(layoutId, parent, false);
        T viewManager;
        try {
            // getConstructor finds public constructors only. A private, missing or throwing (View)
            // constructor ends in IllegalStateException, and so does a non-static inner class.
            Constructor<T> constructor = viewManagerClass.getConstructor(View.class);
            viewManager = constructor.newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + viewManagerClass.getName(), e);
        }
        if (attachToParent) {
            // Needs a non-null parent when attachToParent is true.
            parent.addView(view);
        }
        return viewManager;
    }

    public T inflate(ViewGroup parent, boolean attachToParent) {
        // parent supplies the context here, so it must not be null even when not attaching.
        return inflate(LayoutInflater.from(parent.getContext()), parent, attachToParent);
    }
}
