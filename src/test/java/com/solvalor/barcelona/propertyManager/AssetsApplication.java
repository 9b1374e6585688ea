package com.solvalor.barcelona.propertyManager;

import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.TestApp;
import com.solvalor.barcelona.ads.AdLogic;
import com.solvalor.barcelona.persistence.DatabaseManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application object with only the store and the managers that load the configuration assets,
 * created in the order BarcelonaApplication.onCreate creates them, after the previous test's ones
 * are dropped.
 */
public class AssetsApplication extends BarcelonaApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(BarcelonaApplication.class, "applicationInstance", this);
        TestApp.dropProcessManagers();
        DatabaseManager.create();
        PropertyManager.create();
        FontManager.create();
        DimensionManager.create();
        AdLogic.create();
    }
}
