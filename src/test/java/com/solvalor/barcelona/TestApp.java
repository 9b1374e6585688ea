package com.solvalor.barcelona;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.base.Supplier;
import com.solvalor.barcelona.ads.AdLogic;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.propertyManager.DimensionManager;
import com.solvalor.barcelona.propertyManager.FontManager;
import com.solvalor.barcelona.propertyManager.PropertyManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * What tests share that start the whole application (the manifest's BarcelonaApplication).
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Each test starts the application anew in the same JVM, as a new process would: the managers
     * that a process creates once are dropped first (before a class's first test, after each one).
     */
    public static void dropProcessManagers() {
        // These field names must match the classes' own static fields, or ReflectionHelpers fails.
        for (Class<?> manager : new Class<?>[]{PropertyManager.class, FontManager.class, DimensionManager.class, AdLogic.class}) {
            ReflectionHelpers.setStaticField(manager, "sharedInstance", null);
        }
        // AnalyticsManager is replaced with a fresh instance rather than set to null. It is made
        // through reflection, so its constructor need not be public.
        ReflectionHelpers.setStaticField(AnalyticsManager.class, "instance", ReflectionHelpers.callConstructor(AnalyticsManager.class));
    }

    /** Runs the main looper until the condition holds (network and database work run on other threads). */
    public static void idleUntil(Supplier<Boolean> condition) throws InterruptedException {
        // Waits at most 400 rounds of 25 ms, about 10 seconds. The assert checks the condition
        // once more, so one that becomes true during the last round still passes.
        for (int i = 0; i < 400 && !condition.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.get());
    }
}
