@file:JvmName("FetchAndSaveAppConfigurationIfMissingKt")

package com.solvalor.barcelona.requests

import com.solvalor.barcelona.persistence.model.AppConfig
import com.solvalor.barcelona.persistence.model.AppConfigAndSections

/**
 * Returns an app configuration. Errors are managed as follows:
 *
 *  1. if the app config had expired: a network fetch will be tried, and if that fails the cached
 *  app config is read.
 *  1. otherwise: the cached app config is read, and if that fails a network fetch will be tried.
 *
 * An error from the fallback is thrown to the caller.
 *
 * @see APIManager.appConfigExpired
 */
suspend fun fetchAndSaveAppConfigurationIfMissing(): AppConfig{
    // Expired config favours the network and falls back to cache; otherwise cache is tried first
    // and the network is the fallback.
    return if(APIManager.appConfigExpired()){
        // get() blocks the current thread while the suspend function waits, so callers should run
        // this off the main thread.
        try{
            //Try to fetch app config, then resolve the AppConfig object if available.
            (APIManager.fetchAppConfiguration().get() as AppConfigAndSections).appConfig
        }catch(ex : Throwable){
            //Failing that, read the cached app config
            AppConfig.readCachedAppConfigAsync().get()
        }
    }else{
        // Any Throwable from the cache read, including a missing cache, triggers the network
        // fetch; a second failure propagates.
        try{
            //Try to read the cached app config
            AppConfig.readCachedAppConfigAsync().get()
        } catch (ex: Throwable){
            //Failing that, fetch app config, then resolve the AppConfig object.
            (APIManager.fetchAppConfiguration().get() as AppConfigAndSections).appConfig
        }
    }
}
