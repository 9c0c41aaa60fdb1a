/*
 * Stand-in for the app's API server, which can't be had here (tests and the start command only,
 * never the app): an okhttp3 MockWebServer on this machine that answers the paths of
 * OripaApiService under /api/ and records what it received. Any other GET is answered with the
 * bytes of that path under the folder it was given, or 404.
 */
package com.bralalix.oripa_android_prod.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ApiServerStub(private val movieCacheLifetimeDays: Int, private val files: File) : Dispatcher() {
    /** One request: its path with the query, its form fields and its Authorization header. */
    data class Received(val path: String, val form: Map<String, String>, val authorization: String?)

    val received: MutableList<Received> = CopyOnWriteArrayList()
    /** The API names (such as "userpoint") answered with HTTP 500, as a test's own call says. */
    val refused: MutableSet<String> = CopyOnWriteArraySet()
    val totalPoints = AtomicInteger()
    private val server = MockWebServer().also { it.setDispatcher(this) }

    /** Starts on loopback and returns the API's base URL. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getLoopbackAddress(), port)
        return server.url("/api/").toString()
    }

    fun url(path: String): String = server.url(path).toString()

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        received += Received(request.path, form, request.getHeader("Authorization"))
        val path = request.requestUrl.encodedPath()
        val name = path.removePrefix("/api/")
        if (name in refused) {
            return MockResponse().setResponseCode(500).setBody("The server refused $name.")
        }
        return when (name) {
            "pushtoken", "userpointerror" -> MockResponse()
            "userpoint" -> {
                totalPoints.addAndGet(form.getValue("point").toInt())
                MockResponse()
            }
            "movie_cache_lifetime" -> MockResponse().setBody("""{"movie_cache_lifetime": $movieCacheLifetimeDays}""")
            else -> {
                val file = File(files, path)
                if (request.method == "GET" && file.isFile) {
                    MockResponse().setBody(Buffer().write(file.readBytes()))
                } else {
                    MockResponse().setResponseCode(404)
                }
            }
        }
    }
}
