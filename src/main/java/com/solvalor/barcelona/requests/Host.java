/*
 * Pairs an API base URI with its API key and defines three fixed environments. It registers them
 * under preference strings read from string resources, so that a stored environment choice can be
 * mapped back to a Host.
 */
package com.solvalor.barcelona.requests;

import com.google.common.collect.ImmutableMap;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.StringRef;

import java.net.URI;
import java.util.Map;

public class Host {

    /**
     * Built when the class first loads, so each API key is read through its StringRef lookup at
     * that moment, not per request.
     */
    public static final Host PRODUCTION = new Host(URI.create("https://prod.news-api.example"), StringRef.API_PRODUCTION_KEY.get());
    public static final Host STAGING = new Host(URI.create("https://stage.news-api.example"), StringRef.API_STAGE_KEY.get());
    public static final Host DEVELOPMENT = new Host(URI.create("https://dev.news-api.example"), StringRef.API_DEVELOPMENT_KEY.get());

    /**
     * Keys are the localized preference values for production, staging and development; each maps
     * to the matching constant.
     */
    public static final Map<String, Host> hostsByPreferenceKey;

    static {
        // ImmutableMap.Builder throws from build() when two keys are equal, so the three resource
        // strings must differ.
        ImmutableMap.Builder hostByPreferenceKeyBuilder = ImmutableMap.builder();
        hostByPreferenceKeyBuilder.put(getStringResource(R.string.barcelona_tweak_server_environment_production_value), PRODUCTION);
        hostByPreferenceKeyBuilder.put(getStringResource(R.string.barcelona_tweak_server_environment_staging_value), STAGING);
        hostByPreferenceKeyBuilder.put(getStringResource(R.string.barcelona_tweak_server_environment_development_value), DEVELOPMENT);

        hostsByPreferenceKey = hostByPreferenceKeyBuilder.build();
    }

    /**
     * Goes through the application singleton, so the static block reads resources as soon as Host
     * is first loaded.
     */
    private static String getStringResource(int resid) {
        return BarcelonaApplication.getApplication().getResources().getString(resid);
    }

    private final URI baseURI;
    private final String apiKey;

    public Host(URI baseURI, String apiKey) {
        this.baseURI = baseURI;
        this.apiKey = apiKey;
    }

    /**
     * URI.create throws IllegalArgumentException if the string is not a valid URI.
     */
    public Host(String baseURI, String apiKey) {
        this(URI.create(baseURI), apiKey);
    }

    /**
     * Logs the URI at debug level on every call.
     */
    public URI getBaseURI() {
        Log.d("Using URI: " + baseURI);
        return baseURI;
    }

    /**
     * Logs only that the key is in use, never the key itself.
     */
    public String getAPIKey() {
        Log.d("Using API key");
        return apiKey;
    }
}
