/*
 * Supplies a fragment that inflates the saved-stories layout and paints its root view with the app
 * background colour once the activity exists. It returns fixed answers to the base class's display
 * queries: the masthead is on and no toolbar title, typeface or size is supplied, so the toolbar
 * falls back to whatever the base class does for absent values. Its only stored value is the TAG
 * returned as its fragment tag.
 */
package com.solvalor.barcelona.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.ColorRef;

public class SavedStoriesFragment extends BarcelonaFragment {

    public final static String TAG = "SavedStoriesFragment";

    /**
     * Shows the masthead in place of a titled toolbar, which is why every title query below
     * returns absent.
     */
    @Override
    public boolean shouldShowMasthead() {
        return true;
    }

    @Override
    public Optional<String> getToolbarTitle() {
        return Optional.absent();
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        return false;
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        return Optional.absent();
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.absent();
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_saved_stories, container, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView always returns an inflated layout; the
        // colour is read at this point rather than stored, so it reflects the current property
        // value each time the view is recreated.
        getView().setBackgroundColor(ColorRef.APP_BACKGROUND.get());
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getBarcelonaFragmentTag() {
        return TAG;
    }
}
