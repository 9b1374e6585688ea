/*
 * Reads developer tweak settings from the application's default SharedPreferences, with each key
 * name resolved from a string resource. Every call fetches the application context and preferences
 * again and caches nothing, so it sees the value stored at that moment. Boolean settings default
 * to false when unset, and the ad environment defaults to production.
 */
package com.solvalor.barcelona.tweaks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.ads.AdInput;

// This class provides utility methods to check if developer options are enabled and that actions or property settings should be tweaked.
public class BarcelonaTweaks
{
    /**
     * Reads only the manual debug mode flag. The ad and URL getters below read their own keys
     * independently of it.
     */
    public static boolean areTweaksEnabled()
    {
        Context context = BarcelonaApplication.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.barcelona_tweak_manual_debug_mode), false);
    }

    public static AdInput.TweakAdEnvironment getAdEnvironment()
    {
        // PRODUCTION is kept when the stored string is empty or matches no case. For example,
        // "Staging" misses the case-sensitive "staging" and returns PRODUCTION.
        AdInput.TweakAdEnvironment environment = AdInput.TweakAdEnvironment.PRODUCTION;

        Context context = BarcelonaApplication.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Using "" as the default instead of null keeps the string switch from throwing
        // NullPointerException when nothing is stored.
        String environmentPreference = preferences.getString(context.getString(R.string.barcelona_tweak_ad_environment_key), "");
        switch(environmentPreference)
        {
            case "production":
                environment = AdInput.TweakAdEnvironment.PRODUCTION;
                break;
            case "welvotec":
                environment = AdInput.TweakAdEnvironment.WELVOTEC;
                break;
            case "staging":
                environment = AdInput.TweakAdEnvironment.STAGING;
                break;
        }
        return environment;
    }

    /**
     * Each of the four ad debug getters delegates to getDebugPreference with its own key resource.
     */
    public static boolean getDebugAdRequests()
    {
        return getDebugPreference(R.string.barcelona_tweak_ad_debug_requests);
    }

    public static boolean getDebugAdResponses()
    {
        return getDebugPreference(R.string.barcelona_tweak_ad_debug_responses);
    }

    public static boolean getDebugAdFailures()
    {
        return getDebugPreference(R.string.barcelona_tweak_ad_debug_failures);
    }

    public static boolean getDebugAdManualImpressions()
    {
        return getDebugPreference(R.string.barcelona_tweak_ad_debug_manual_impressions);
    }

    /**
     * preferenceKeyId must be a string resource id, because it is turned into the key name with
     * getString; an unknown id throws Resources.NotFoundException.
     */
    public static boolean getDebugPreference(int preferenceKeyId)
    {
        boolean returnDebug = false;

        Context context = BarcelonaApplication.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        returnDebug = preferences.getBoolean(context.getString(preferenceKeyId), false);

        return returnDebug;
    }

    /**
     * Gives the same result as getDebugPreference called with the URL debugging key.
     */
    public static boolean getUrlDebuggingPreference()
    {
        boolean returnDebug = false;

        Context context = BarcelonaApplication.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        returnDebug = preferences.getBoolean(context.getString(R.string.barcelona_tweak_url_debugging), false);

        return returnDebug;
    }
}
