/*
 * Stand-in for the servers the driver app talks to and that can't be had here: the ride-hailing
 * backend (ApiClient's HTTP calls and WebSocketClient's /ws), the public-IP lookup, and, through
 * MapServices, the AMap, Tianditu and Baidu web services. It serves on 127.0.0.1 with okhttp's
 * MockWebServer and keeps its state in memory for the run.
 */
package stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RideServer {

    private val server = MockWebServer()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(): RideServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Points the app's address settings at this server. */
    fun pointAppHere(): RideServer {
        System.setProperty("driver.api.url", baseUrl)
        System.setProperty("driver.ws.url", "ws://127.0.0.1:${server.port}/ws")
        System.setProperty("driver.ip.url", "$baseUrl/ip")
        System.setProperty("driver.amap.url", "$baseUrl/amap/v3")
        System.setProperty("driver.tianditu.url", "$baseUrl/tianditu")
        System.setProperty("driver.baidu.url", "$baseUrl/baidu")
        return this
    }

    fun shutdown() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        return when {
            path == "/ip" -> MockResponse().setBody(request.requestUrl?.host ?: "")
            else -> MapServices.dispatch(request) ?: MockResponse().setResponseCode(404)
        }
    }
}
