/*
 * Fetches the app's startup configuration and registers a push-notification token over HTTP with
 * OkHttp, doing the blocking calls on the IO dispatcher. initialResponse tries server1, then
 * server2, then waits and starts over. The first 2xx reply whose body Gson can parse into
 * InitialResponse ends the loop. registerDeviceToken sends a single GET carrying the device's
 * Android ID and token as query parameters.
 */
package com.eltevel.features.serverdata

import com.eltevel.R
import com.eltevel.core.platform.AppContextProvider
import com.eltevel.models.InitialResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class ServerDataService(
    private val appContextProvider: AppContextProvider,
    private val client: OkHttpClient,
    private val gson: Gson,
) {

    /**
     * Passes an anonymous TypeToken subclass so Gson gets the full reified type, generic arguments
     * included, instead of an erased class.
     */
    private inline fun <reified T : Any> Gson.fromJson(json: String): T =
        fromJson<T>(json, object : TypeToken<T>() {}.type)

    /**
     * Every argument becomes a query parameter except sleep when it is null; a null sleep is left
     * out of the URL rather than sent as "null".
     */
    suspend fun initialResponse(
        appId: String,
        width: Int,
        height: Int,
        ppi: Int,
        lang: String,
        entries: Int,
        test: String,
        sleep: Int?,
    ): InitialResponse = withContext(Dispatchers.IO) {

        // Builds the request for a given server address
        val buildRequest = { server: String ->
            val url = server.toHttpUrl().newBuilder()
            mapOf(
                "appId" to appId, "width" to width, "height" to height, "ppi" to ppi,
                "lang" to lang, "entries" to entries, "test" to test, "sleep" to sleep,
            ).forEach { (name, value) -> if (value != null) url.addQueryParameter(name, "$value") }
            Request.Builder().url(url.build()).build()
        }

        // Both server base addresses come from string resources, so they can differ per build or
        // locale.
        val server1 = appContextProvider.context.getString(R.string.server1)
        Timber.d("Trying request to server1: $server1")
        try {
            val request = buildRequest(server1)
            val response = client.newCall(request).execute()
            // use closes the response whether parsing returns or throws.
            response.use {
                // A non-2xx status is thrown here so the catch below treats it like a network
                // failure and moves on to the next server.
                if (!it.isSuccessful) throw Error("Server1 returned not 2xx")
                // return@withContext exits initialResponse entirely, skipping the remaining
                // fallbacks.
                return@withContext gson.fromJson<InitialResponse>(response.body!!.string())
            }
        } catch (e: Throwable) {
            // Catching Throwable means parse errors and a missing body also fall through to
            // server2.
            Timber.e(e, "Error connecting to server1")
        }

        val server2 = appContextProvider.context.getString(R.string.server2)
        Timber.d("Trying request to server2: $server2")
        try {
            val request = buildRequest(server2)
            val response = client.newCall(request).execute()
            response.use {
                if (!it.isSuccessful) throw Error("Server2 returned not 2xx")
                return@withContext gson.fromJson<InitialResponse>(response.body!!.string())
            }
        } catch (e: Throwable) {
            Timber.e(e, "Error connecting to server2, retry in 1sec")
        }

        // Waits 2000 ms after both servers fail before retrying.
        delay(timeMillis = 2000L)
        // Retries with the same arguments, with no attempt limit. It repeats until a server
        // succeeds or the coroutine is cancelled during the delay.
        initialResponse(
            appId = appId,
            width = width,
            height = height,
            ppi = ppi,
            lang = lang,
            entries = entries,
            test = test,
            sleep = sleep
        )
    }

    suspend fun registerDeviceToken(
        applicationId: String,
        tokenFCM: String,
        language: String,
        time: String
    ) = withContext(Dispatchers.IO) {

        val androidId = appContextProvider.getAndroidId()
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("server.example")
            .addPathSegment("android_v2")
            .addPathSegment("powiadomienia_push.php")
            .addQueryParameter("application_id", applicationId)
            .addQueryParameter("android_id", androidId)
            .addQueryParameter("token_fcm", tokenFCM)
            .addQueryParameter("jezyk", language)
            .addQueryParameter("godzina", time)
            .addQueryParameter("opcja", "dodaj")
            .build()

        // HttpUrl.redact drops the query and path, so the token and Android ID stay out of the
        // log.
        Timber.d("registerDeviceToken: ${url.redact()}")

        val request = Request.Builder().get().url(url).build()
        // The Response from this blocking call is the function's result.
        client.newCall(request).execute()
    }

}
