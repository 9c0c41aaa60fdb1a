/*
 * Checks the push side of the app. A new FCM token is sent to the API with the login token.
 * Incoming messages become notifications on the app's channel that open MainActivity, but only
 * once the notification permission is granted. The debug notification from WebViewModel is checked
 * too.
 */
package com.bralalix.oripa_android_prod

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.bralalix.oripa_android_prod.service.OripaFCMService
import com.bralalix.oripa_android_prod.ui.main.MainActivity
import com.bralalix.oripa_android_prod.ui.main.WebViewModel
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    private val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun startService() = Robolectric.buildService(OripaFCMService::class.java).create().get()

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun newPushTokenIsSentWithLoginToken() {
        // Logging in through a link stores the token that the push token request must then carry.
        launchApp().followLink("${app.getString(R.string.site_url)}/home?token=abc")
        startService().onNewToken("t1")

        // The test waits because the request may arrive after onNewToken returns.
        waitFor { server.received.any { it.path == "/api/pushtoken?platform=android" } }
        val sent = server.received.single { it.path == "/api/pushtoken?platform=android" }
        assertEquals(mapOf("token" to "t1"), sent.form)
        assertEquals("Bearer abc", sent.authorization)
    }

    @Test
    fun pushMessageIsShownAsNotificationThatOpensApp() {
        val service = startService()
        // Without POST_NOTIFICATIONS granted, nothing is shown.
        service.onMessageReceived(RemoteMessage(bundleOf("default" to "Hello")))
        assertTrue(notifications.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A message with no default entry shows nothing either, since the notification text comes
        // from that key.
        service.onMessageReceived(RemoteMessage(bundleOf()))
        assertTrue(notifications.isEmpty())
        service.onMessageReceived(RemoteMessage(bundleOf("default" to "Hello")))

        val notification = notifications.single()
        assertEquals(app.getString(R.string.notification_channel_id), notification.channelId)
        // The channel must already exist, and OripaApplication.onCreate registers it.
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId) != null)
        assertEquals(app.getString(R.string.app_name), notification.text(Notification.EXTRA_TITLE))
        assertEquals("Hello", notification.text(Notification.EXTRA_TEXT))
        // Tapping the notification opens MainActivity.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun debugNotificationIsShown() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The debug notification appears with a fixed title and message.
        ViewModelProvider(launchApp())[WebViewModel::class.java].notifyForDebug()

        val notification = notifications.single()
        assertEquals("title", notification.text(Notification.EXTRA_TITLE))
        assertEquals("test message", notification.text(Notification.EXTRA_TEXT))
    }
}
