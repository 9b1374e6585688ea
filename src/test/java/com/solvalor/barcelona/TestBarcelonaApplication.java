package com.solvalor.barcelona;

/**
 * Robolectric starts this in place of the manifest's BarcelonaApplication (its Test-prefixed name).
 * Each test starts the application anew in the same JVM, as a new process would: the managers that a
 * process creates once are dropped first.
 */
public class TestBarcelonaApplication extends BarcelonaApplication {
    @Override
    public void onCreate() {
        // Must run before super.onCreate, so the application creates new managers instead of
        // reusing the previous test's.
        TestApp.dropProcessManagers();
        super.onCreate();
    }
}
