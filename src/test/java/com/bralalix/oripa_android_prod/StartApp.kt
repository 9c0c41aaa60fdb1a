package com.bralalix.oripa_android_prod

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would, under Robolectric, against the API stand-in on loopback, and
 * prints what it did: `mvn -q test -Dtest=StartApp` (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launchApp()
        waitFor { server.received.any { it.path == "/api/movie_cache_lifetime" } }
        println("The web view opened ${shadowOf(activity.webView).lastLoadedUrl}")
        server.received.forEach { println("The API stand-in served ${it.path}") }
    }
}
