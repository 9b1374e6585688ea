/*
 * Bootstraps the process when Android creates the application. onCreate stores the static
 * instance, sets up logging (forwarding to Crashlytics when its generated resource exists), builds
 * a main-thread executor, runs the version upgrade check, creates the manager singletons, sets up
 * notification topics and environment preferences, and finally runs any upgrade step returned
 * earlier. Changing any of four environment preferences later re-applies notification
 * subscriptions and starts MainActivity. The static instance, executor and RenderScript context
 * stay null until onCreate reaches the lines that set them.
 */
package com.solvalor.barcelona;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.logging.DelegatingLogHandler;
import com.welvotec.library.logging.Logger;
import com.solvalor.barcelona.activities.MainActivity;
import com.solvalor.barcelona.ads.AdLogic;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.propertyManager.DimensionManager;
import com.solvalor.barcelona.propertyManager.FontManager;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.upgrade.UpgraderFactory;
import com.solvalor.barcelona.util.BarcelonaResizableImageLoader;
import com.solvalor.barcelona.util.HandlerExecutorService;
import com.solvalor.barcelona.util.Util;

import java.net.URI;

public class BarcelonaApplication extends MultiDexApplication {

    /**
     * Kept in a field because SharedPreferences holds registered change listeners only through
     * weak references, so a listener held only in a local variable could be garbage collected and
     * stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    public boolean isReleaseBuild() {
        return BuildConfig.BUILD_TYPE.equals("release");
    }

    /**
     * Set near the start of onCreate, so getApplication() returns null before that, and
     * getBarcelonaSharedPreferences depends on it.
     */
    private static BarcelonaApplication applicationInstance;

    public static BarcelonaApplication getApplication() {
        return applicationInstance;
    }

    /**
     * Wraps a Handler created on the thread running onCreate, which for an Application is the main
     * thread, so tasks submitted here run on the UI thread.
     */
    private ListeningExecutorService mainThreadExecutor;

    public ListeningExecutorService getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    private RenderScript renderScript;

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);

        // Assigned before any other setup so that code run later in onCreate can already reach the
        // application through getApplication().
        BarcelonaApplication.applicationInstance = this;

        /**
         * Logging setup.
         */
        Logger.initialize(getApplicationContext());

        // detect firebase integration
        try {
            // Reflection probe for a string resource generated by the Crashlytics build setup; if
            // the field does not exist, NoSuchFieldException skips the delegate registration
            // below.
            R.string.class.getDeclaredField("com_crashlytics_android_build_id");

            // establish crashlytics delegate if available as a dependency
            final DelegatingLogHandler.Delegate crashlyticsDelegate =
                    new DelegatingLogHandler.Delegate() {
                        @Override
                        public void publishLog(String message) {
                            FirebaseCrashlytics.getInstance().log(message);
                        }

                        @Override
                        public void publishError(String message, Throwable e) {
                            // Errors go to Crashlytics twice: the message as a log line, then the
                            // throwable as a recorded exception.
                            FirebaseCrashlytics.getInstance().log(message);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    };
            Logger.addDelegatingHandler(new DelegatingLogHandler(crashlyticsDelegate));
        } catch (NoSuchFieldException e) {
            // Without the resource, the failed lookup itself is recorded and logging continues
            // without the delegate.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        /**
         * A main thread executor for running asynchronous services on the UI thread handler.
         */
        mainThreadExecutor = MoreExecutors.listeningDecorator(
                new HandlerExecutorService(new Handler()));

        /**
         * WebView debugging setup enables adb debugging when connected to a webview.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.isDebugBuild()) {
            // A process-wide switch for all WebViews; the API exists from KitKat (API 19), hence
            // the version check, and it is turned on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        /**
         * Check version codes, and potentially get a Runnable to run after upgrading
         */
        Optional<Runnable> upgrader = UpgraderFactory.upgrade(this);

        DatabaseManager.create();
        PropertyManager.create();
        FontManager.create();
        DimensionManager.create();

        AdLogic.create();
        AnalyticsManager.create();

        // Subscribes to or unsubscribes from the Firebase topic according to the saved
        // breaking-news preference on every launch.
        configureNotifications(this);

        setListeners(this);

        AnalyticsManager.getInstance().initialize(getApplicationContext());

        updateImageServiceConfig();

        // One RenderScript context for the process, returned by getRenderScript(); it is null if
        // requested before this line runs.
        renderScript = RenderScript.create(getApplicationContext());

        if (upgrader.isPresent()) {
            // do any final setup required for upgrading, after everything else has completed setup
            upgrader.get().run();
        }
    }

    /**
     * With no cached AppConfig (null), the image loader configuration is left as it was; otherwise
     * its base URI is set to the config's images entry.
     */
    private void updateImageServiceConfig() {
        AppConfig cachedConfig = AppConfig.readCachedAppConfig();
        if (cachedConfig != null) {
            URI imagesUri = cachedConfig.getURI("images");
            BarcelonaResizableImageLoader.sharedConfiguration.setImageServiceBaseURI(imagesUri);
        }
    }

    public void configureNotifications(BarcelonaApplication application) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        // Turn off or on based on the breaking news preference
        String firebaseTopic = Util.getFirebaseTopic(application);
        // Defaults to true when the key was never written, so a fresh install is subscribed to the
        // breaking-news topic.
        boolean enableBreakingNewsPreferenceValue = sharedPreferences.getBoolean(PreferencesKeys.getPreferencesKeyBreakingNews(), true);
        if (enableBreakingNewsPreferenceValue) {
            // The topic name from Util.getFirebaseTopic is used only on this branch; the else
            // branch unsubscribes without it.
            Util.subscribeFirebaseTopic(sharedPreferences, firebaseTopic);
        } else {
            // Unsubscribe from all topics
            Util.unsubscribeFirebaseTopic(sharedPreferences);
        }
    }

    /**
     * Reads the four environment tweak values under keys taken from string resources. Because
     * getString uses an empty default, a missing value and an empty one are treated alike, and
     * each is seeded with production. All seeds go through one editor and are written with a
     * single apply(), which updates memory at once and writes to disk in the background.
     */
    private void setListeners(BarcelonaApplication application) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        String key_server_environment = application.getString(R.string.barcelona_tweak_server_environment_key);
        String key_notifications_environment = application.getString(R.string.barcelona_tweak_notifications_environment_key);
        String key_analytics_environment = application.getString(R.string.barcelona_tweak_analytics_environment_key);
        String key_ad_environment = application.getString(R.string.barcelona_tweak_ad_environment_key);

        String serverEnvValue = sharedPreferences.getString(key_server_environment, "");
        String notificationsEnvValue = sharedPreferences.getString(key_notifications_environment, "");
        String analyticsEnvValue = sharedPreferences.getString(key_analytics_environment, "");
        String adEnvValue = sharedPreferences.getString(key_ad_environment, "");

        // Initializing default values if no data exists
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (serverEnvValue.isEmpty()) {
            editor.putString(key_server_environment, "production");
        }
        if (notificationsEnvValue.isEmpty()) {
            editor.putString(key_notifications_environment, "production");
        }
        if (analyticsEnvValue.isEmpty()) {
            editor.putString(key_analytics_environment, "production");
        }
        if (adEnvValue.isEmpty()) {
            editor.putString(key_ad_environment, "production");
        }
        editor.apply();

        // Set listener for changes
        listener = (prefs, key) -> {
            // Example: a change under the ad environment key makes adEnvironmentChanged true, so
            // restartApp is true; a change to any other key, such as the breaking-news key, leaves
            // all four false and nothing happens.
            boolean serverEnvironmentChanged = key.equals(key_server_environment);
            boolean notificationsEnvironmentChanged = key.equals(key_notifications_environment);
            boolean analyticsEnvironmentChanged = key.equals(key_analytics_environment);
            boolean adEnvironmentChanged = key.equals(key_ad_environment);
            boolean restartApp = serverEnvironmentChanged || notificationsEnvironmentChanged || analyticsEnvironmentChanged || adEnvironmentChanged;
            if (restartApp) {
                // Notification subscriptions are re-applied first, then MainActivity is started;
                // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an
                // activity.
                configureNotifications(application);
                Intent intent = new Intent(application, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(intent);
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex as early as the platform allows, so classes in secondary dex files can
        // load during onCreate.
        MultiDex.install(this);
    }

    public SharedPreferences getBarcelonaSharedPreferences() {
        // A private preferences file named after the package, separate from the default
        // SharedPreferences used for notifications and environments; it goes through the static
        // instance, so it works only once onCreate has set that instance.
        return getSharedPreferences(getApplication().getApplicationContext().getPackageName(), MODE_PRIVATE);
    }

    public RenderScript getRenderScript() {
        return renderScript;
    }

    public int getVersionCode() {
        return versionCodeSupplier();
    }

    /**
     * Reads versionCode from the PackageManager entry for this package; if the lookup throws
     * NameNotFoundException, the stack trace is printed and -1 is returned, which getVersionCode
     * unboxes to an int.
     */
    private Integer versionCodeSupplier() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

}
