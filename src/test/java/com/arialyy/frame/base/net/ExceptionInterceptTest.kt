/*
 * Runs a real OkHttp client with ExceptionIntercept against a MockWebServer and counts the
 * requests the server received to see which responses get retried. Successes, 404 and blacklisted
 * paths are expected after one request, while 408 and 503 responses are retried until one
 * succeeds. The blacklist is static shared state, so tearDown must undo each test's changes. A
 * closed port and a canceled call cover the cases where no usable response arrives.
 */
package com.arialyy.frame.base.net

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ExceptionInterceptTest {

    private val server = MockWebServer()

    private val client = OkHttpClient.Builder().addInterceptor(ExceptionIntercept()).build()

    @After
    fun tearDown() {
        // The blacklist outlives the test instance, so without clearing it "/black" would stop
        // retries in later tests.
        ExceptionIntercept.blackList.clear()
        server.shutdown()
    }

    private fun get(path: String): Response =
            client.newCall(Request.Builder().url(server.url(path)).build()).execute()

    @Test
    fun successIsReturnedWithoutRetry() {
        server.enqueue(MockResponse().setBody("ok"))
        get("/a").use {
            assertEquals(200, it.code)
            assertEquals("ok", it.body?.string())
        }
        assertEquals(1, server.requestCount)
    }

    @Test
    fun clientErrorIsNotRetried() {
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals(404, get("/a").use { it.code })
        assertEquals(1, server.requestCount)
    }

    @Test
    fun blacklistedPathIsNotRetried() {
        ExceptionIntercept.blackList.add("/black")
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(503, get("/black").use { it.code })
        assertEquals(1, server.requestCount)
    }

    @Test
    fun errorResponsesAreRetriedUntilSuccess() {
        // Retry-After keeps OkHttp from retrying the 408 itself.
        server.enqueue(MockResponse().setResponseCode(408).addHeader("Retry-After", "1").setBody("late"))
        server.enqueue(MockResponse().setResponseCode(503).setBody("busy"))
        server.enqueue(MockResponse().setBody("ok"))
        get("/a").use {
            assertEquals(200, it.code)
            assertEquals("ok", it.body?.string())
        }
        // One request each for the 408, the 503 and the final 200.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun unreachableServerEndsAs999AfterTenRetries() {
        server.start()
        val url = server.url("/a")
        // Shutting down after taking the URL leaves a port with no listener, so every attempt
        // fails to connect.
        server.shutdown()
        client.newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(999, it.code)
            assertEquals("Server is unreachable, please try again later.", it.message)
        }
    }

    /**
     * The timeout fails the test instead of hanging if cancellation never stops the retry loop.
     */
    @Test(timeout = 20_000)
    fun canceledCallStopsRetrying() {
        server.enqueue(MockResponse().setResponseCode(503).setBody("busy"))
        val call = client.newCall(Request.Builder().url(server.url("/a")).build())
        // The cancel lands after the 503 has been answered, and a count of one shows that no retry
        // request followed.
        Thread { Thread.sleep(1000); call.cancel() }.start()
        assertThrows(IOException::class.java) { call.execute() }
        assertEquals(1, server.requestCount)
    }
}
