package com.solvalor.barcelona.propertyManager;

import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.ads.AdLogic;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application object with only the managers that load the configuration assets, created in the
 * order BarcelonaApplication.onCreate creates them. The singletons outlive each test's application,
 * so the previous test's ones are dropped first.
 */
public class AssetsApplication extends BarcelonaApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(BarcelonaApplication.class, "applicationInstance", this);
        for (Class<?> manager : new Class<?>[]{PropertyManager.class, FontManager.class, DimensionManager.class, AdLogic.class}) {
            ReflectionHelpers.setStaticField(manager, "sharedInstance", null);
        }
        PropertyManager.create();
        FontManager.create();
        DimensionManager.create();
        AdLogic.create();
    }
}
