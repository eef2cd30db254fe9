/*
 * Requests the server's initial response once the activity is created, sending package name,
 * screen size, density and first locale language, and logs it. onDestroy cancels the shared scope,
 * dropping any request still running.
 */
package com.eltevel

import android.app.Activity
import android.os.Bundle
import com.eltevel.core.platform.AppContextProvider
import com.eltevel.features.serverdata.ServerDataService
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import timber.log.Timber

class MainActivity : Activity() {

    /**
     * Default dispatcher keeps the network call off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = ServerDataService(AppContextProvider(applicationContext), OkHttpClient(), Gson())
        val metrics = resources.displayMetrics
        scope.launch {
            val response = service.initialResponse(
                packageName, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, resources.configuration.locales[0].language, 0, "", null,
            )
            Timber.i("Initial response: $response")
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Runs once at class load, so Timber.i output reaches the log.
         */
        init { Timber.plant(Timber.DebugTree()) }
    }
}
