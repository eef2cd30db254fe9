/*
 * Robolectric tests run the activity and the service against MockWebServer instances on fixed
 * local ports, checking the logged result, the order in which two servers are tried and the query
 * strings sent. Each test queues its responses before starting the servers and shuts them down at
 * the end.
 */
package com.eltevel

import android.provider.Settings
import com.eltevel.core.platform.AppContextProvider
import com.eltevel.features.serverdata.ServerDataService
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val appContextProvider = AppContextProvider(RuntimeEnvironment.getApplication())

    @Test
    fun startLogsTheInitialResponse() {
        val server2 = MockWebServer()
        server2.enqueue(MockResponse().setBody("""{"a":"b"}"""))
        // Port 8082 is fixed because the service is built without any server URL.
        server2.start(8082)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

        val logged = { ShadowLog.getLogs().any { "Initial response: {a=b}" in it.msg } }
        // Polls up to 100 times, 100 ms apart, about 10 seconds in all, since the request runs on
        // a background dispatcher.
        repeat(100) { if (!logged()) Thread.sleep(100) }
        activity.destroy()
        server2.shutdown()
        assertEquals(true, logged())
    }

    @Test
    fun initialResponseTriesServer2ThenRetries() {
        val server1 = MockWebServer()
        val server2 = MockWebServer()
        // Queued order: server1 fails with 500, server2 returns invalid JSON, then server1's
        // second answer is the only valid one.
        server1.enqueue(MockResponse().setResponseCode(500))
        server2.enqueue(MockResponse().setBody("not json"))
        server1.enqueue(MockResponse().setBody("""{"a":"b"}"""))
        server1.start(8081)
        server2.start(8082)
        val service = ServerDataService(appContextProvider, OkHttpClient(), Gson())

        val response = runBlocking { service.initialResponse("app", 1, 2, 3, "pl", 0, "", 5) }

        assertEquals(mapOf("a" to "b"), response)
        assertEquals("/?appId=app&width=1&height=2&ppi=3&lang=pl&entries=0&test=&sleep=5", server2.takeRequest().path)
        server1.shutdown()
        server2.shutdown()
    }

    @Test
    fun registerDeviceTokenSendsTheDeviceAndToken() {
        val server = MockWebServer()
        server.enqueue(MockResponse())
        // Makes getAndroidId return id1, which the asserted query expects.
        Settings.Secure.putString(appContextProvider.context.contentResolver, Settings.Secure.ANDROID_ID, "id1")
        val client = OkHttpClient.Builder().addInterceptor {
            it.proceed(it.request().newBuilder().url(server.url("${it.request().url}".substringAfter(".example"))).build())
        }.build()

        runBlocking { ServerDataService(appContextProvider, client, Gson()).registerDeviceToken("app", "t1", "pl", "12") }.close()
        assertEquals("/android_v2/powiadomienia_push.php?application_id=app&android_id=id1&token_fcm=t1&jezyk=pl&godzina=12&opcja=dodaj", server.takeRequest().path)
        server.shutdown()
    }
}
