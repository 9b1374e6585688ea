/*
 * Checks under Robolectric that the app's manifest package and string resources load, and that
 * ContentLoadingView switches its visibility through showLoading.
 */
package com.solvalor.barcelona;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void loadingViewRunsWithTheAppsManifestAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.solvalor.barcelona", app.getPackageName());
        assertEquals("Barcelona", app.getString(R.string.app_name));

        ContentLoadingView view = new ContentLoadingView(app);
        // showLoading(false) leaves the view INVISIBLE rather than GONE, so it keeps its layout
        // space; the assertion pins that choice.
        view.showLoading(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.showLoading(false);
        assertEquals(View.INVISIBLE, view.getVisibility());
    }
}
