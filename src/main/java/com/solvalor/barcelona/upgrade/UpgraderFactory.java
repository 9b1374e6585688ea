package com.solvalor.barcelona.upgrade;

import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;
import com.solvalor.barcelona.requests.APIManager;

/**
 * Compares this run's version code with the one the last run stored. It runs before the managers
 * are created, so it touches only preferences; the Runnable it returns runs after setup.
 */
public class UpgraderFactory {

    public static Optional<Runnable> upgrade(BarcelonaApplication application) {
        SharedPreferences preferences = application.getBarcelonaSharedPreferences();
        String key = PreferencesKeys.getPreferencesKeyLastRunVersion();
        // -1 means no version was stored, which is taken as a first run.
        int lastRunVersion = preferences.getInt(key, -1);
        int versionCode = application.getVersionCode();
        // The new version is stored before the check, so the upgrade is offered once per version.
        // apply() writes asynchronously.
        preferences.edit().putInt(key, versionCode).apply();

        // A first run (nothing stored) or the same version has nothing to upgrade.
        if (lastRunVersion == -1 || lastRunVersion >= versionCode) {
            // A downgrade, where the stored version is higher, also ends here.
            return Optional.absent();
        }
        // After an upgrade, replace the config and sections an older version cached.
        return Optional.<Runnable>of(new Runnable() {
            @Override
            public void run() {
                // This runs only when the caller runs the returned Runnable, after setup.
                APIManager.INSTANCE.fetchAppConfiguration();
            }
        });
    }
}
