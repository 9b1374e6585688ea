package com.solvalor.barcelona.util;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

/**
 * Keeps every tab of a bottom navigation bar labelled and in place, as with three or fewer tabs,
 * however many tabs the bar has ("shift mode" off).
 */
public class BottomNavigationViewHelper {

    public static void disableShiftMode(BottomNavigationView view) {
        // Every tab shows its label, not only the selected one.
        view.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        // The selected tab no longer shifts sideways when it is chosen.
        view.setItemHorizontalTranslationEnabled(false);
    }
}
