package com.bralalix.oripa_android_prod

import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.bralalix.oripa_android_prod.stubs.ApiServerStub
import com.bralalix.oripa_android_prod.ui.main.MainActivity
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The movie folder that the API stand-in serves, and what it holds. */
val movieFolder: File = Files.createTempDirectory("movies").toFile().also {
    File(it, "movies").mkdirs()
    File(it, "movies/m1.mp4").writeText("movie one")
}

/**
 * A test of the app against the API stand-in (movies live 7 days), started on loopback before
 * Robolectric creates the application, with the app's API setting pointed at it.
 */
abstract class AppTest {
    companion object {
        lateinit var server: ApiServerStub

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ApiServerStub(7, movieFolder).also { System.setProperty("oripa.api.url", it.start()) }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }
}

val app: OripaApplication
    get() = RuntimeEnvironment.getApplication() as OripaApplication

/**
 * Starts the launcher activity that the manifest names, as Android does. Robolectric makes a new
 * application for each test, where Android has one a process: the view model factory that
 * androidx.lifecycle keeps for the whole process is dropped so that it takes this test's.
 */
fun launchApp(): MainActivity = startApp().get()

/** As launchApp, keeping the controller that moves the activity through its lifecycle. */
fun startApp(): ActivityController<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activityClass, intent).setup()
}

val MainActivity.webView: WebView
    get() = findViewById(R.id.webview)

/** Follows a link in the web view: the app takes it, or the web view loads it. */
@Suppress("DEPRECATION")
fun MainActivity.followLink(url: String) {
    if (!shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)) {
        webView.loadUrl(url)
    }
}

/** Runs the main looper until the condition holds, while other threads do their work. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(10)
    }
}
