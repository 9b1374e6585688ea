/*
 * Base for app fragments that joins fragment tagging with toolbar configuration. It redeclares
 * getToolbarTitle and shouldShowMasthead as abstract, so every concrete subclass must supply both.
 */
package com.solvalor.barcelona.fragments;

import android.app.Fragment;

import com.google.common.base.Optional;
import com.solvalor.barcelona.FragmentTagable;
import com.solvalor.barcelona.activities.dynamic.ToolbarConfiguration;

public abstract class BarcelonaFragment extends Fragment implements FragmentTagable, ToolbarConfiguration {

    @Override
    public abstract Optional<String> getToolbarTitle();

    @Override
    public abstract boolean shouldShowMasthead();
}
