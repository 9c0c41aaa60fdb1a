/*
 * Drives MainActivity against the test API server. It checks which page opens with and without a
 * stored token, and how a movie link is downloaded into the cache, played and answered with its
 * callback URL. It also checks how old cache files are removed at start and which requests carry
 * the token.
 */
package com.bralalix.oripa_android_prod

import android.os.Looper
import android.widget.VideoView
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private val siteUrl get() = app.getString(R.string.site_url)

    @Test
    fun opensLoginWithoutTokenAndHomeWithOne() {
        // With no stored token the app opens /login; after one is stored, a new launch opens
        // /home.
        assertEquals("$siteUrl/login", shadowOf(launchApp().webView).lastLoadedUrl)
        app.preferences.setLoginToken("abc")
        assertEquals("$siteUrl/home", shadowOf(launchApp().webView).lastLoadedUrl)
    }

    @Test
    fun playsMovieFromCacheOrDownloadAndOpensCallback() {
        val controller = startApp()
        val activity = controller.get()
        val movieUrl = server.url("/movies/m1.mp4")
        val downloads = { server.received.count { it.path == "/movies/m1.mp4" } }
        // The test expects /movies/m1.mp4 to be cached as movies_m1.mp4 in a movies folder of the
        // cache.
        val cached = File(app.cacheDir, "movies/movies_m1.mp4")
        // The count is taken first because the server and its record of requests are shared by
        // every test in the class.
        val downloadsBefore = downloads()

        activity.followLink("mov:;$movieUrl;$siteUrl/done")
        waitFor { activity.findViewById<VideoView>(R.id.videoview)?.let { shadowOf(it).videoPath } != null }
        val videoView = activity.findViewById<VideoView>(R.id.videoview)
        assertEquals(cached.absolutePath, shadowOf(videoView).videoPath)
        assertEquals("movie one", cached.readText())
        // A stop and restart must not leave a second observer on the download LiveData; the
        // private observer map is read by reflection to count them.
        controller.pause().stop().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
            .get(app.videoCacheRepository.downloadVideo) as SafeIterableMap<*, *>
        assertEquals(1, observers.size())

        // Ending playback closes the player and loads the callback URL.
        shadowOf(videoView).onCompletionListener.onCompletion(null)
        waitFor { activity.findViewById<VideoView>(R.id.videoview) == null }
        assertEquals("$siteUrl/done", shadowOf(activity.webView).lastLoadedUrl)

        activity.followLink("mov:;$movieUrl;$siteUrl/again")
        waitFor { activity.findViewById<VideoView>(R.id.videoview)?.let { shadowOf(it).videoPath } != null }
        assertEquals(cached.absolutePath, shadowOf(activity.findViewById<VideoView>(R.id.videoview)).videoPath)
        // The second play reads the cached file, so across both plays the movie was fetched only
        // once.
        assertEquals(downloadsBefore + 1, downloads())
        shadowOf(activity.findViewById<VideoView>(R.id.videoview)).onCompletionListener.onCompletion(null)
        waitFor { activity.findViewById<VideoView>(R.id.videoview) == null }

        // A movie that the server answers with 404 closes the player and leaves no file behind.
        activity.followLink("mov:;${server.url("/movies/none.mp4")};$siteUrl/none")
        waitFor { server.received.any { it.path == "/movies/none.mp4" } }
        waitFor { activity.findViewById<VideoView>(R.id.videoview) == null }
        assertFalse(File(app.cacheDir, "movies/movies_none.mp4").exists())
    }

    @Test
    fun removesCachedMoviesOlderThanServerLifetimeAtStart() {
        val movies = File(app.cacheDir, "movies").apply { mkdirs() }
        val old = File(movies, "old.mp4").apply { writeText("old") }
        // The file is 8 days old against the 7-day lifetime the server reports, so only this file
        // is removed.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
        val recent = File(movies, "recent.mp4").apply { writeText("recent") }

        launchApp()
        waitFor { !old.exists() }
        assertTrue(recent.exists())
    }

    @Test
    fun keepsLoginTokenAndSendsItOnlyToOwnApi() {
        val activity = launchApp()
        activity.followLink("$siteUrl/home?token=abc")
        assertEquals("abc", app.preferences.getLoginToken())

        runBlocking { app.restRepository.getMovieCacheLifetime() }
        // API calls carry the stored token as a bearer header, while the movie download from the
        // same host carries none.
        assertEquals("Bearer abc", server.received.last { it.path == "/api/movie_cache_lifetime" }.authorization)
        activity.followLink("mov:;${server.url("/movies/m1.mp4")};$siteUrl/done")
        waitFor { server.received.any { it.path == "/movies/m1.mp4" } }
        assertNull(server.received.last { it.path == "/movies/m1.mp4" }.authorization)

        activity.followLink("$siteUrl/logout")
        // After logout the token reads back as empty, the web view still loads the logout page,
        // and API calls go out without Authorization.
        assertEquals("", app.preferences.getLoginToken())
        assertEquals("$siteUrl/logout", shadowOf(activity.webView).lastLoadedUrl)
        runBlocking { app.restRepository.getMovieCacheLifetime() }
        assertNull(server.received.last { it.path == "/api/movie_cache_lifetime" }.authorization)
    }
}
