/*
 * Static accessors for fixed SharedPreferences key strings; getPreferencesKeyBreakingNews() is the
 * key BarcelonaApplication.configureNotifications reads, defaulting to true when absent.
 */
package com.solvalor.barcelona;

public class PreferencesKeys {
    // User preferences
    public static String getPreferencesKeyFontSize() {
        return "android.support.multidex.fontSize";
    }
    public static String getPreferencesKeyInlineFontSizeViews() {
        return "android.support.multidex.inlineFontSizeChangerViews";
    }
    public static String getPreferencesKeyBreakingNews() {
        return "android.support.multidex.breakingNewsEnabled";
    }
    public static String getPreferencesKeyLastRunVersion() {
        return "android.support.multidex.lastRunVersion";
    }
    public static String getPreferencesStickyVideoToolTip() {
        return "android.support.multidex.stickyVideoToolTip";
    }
}
