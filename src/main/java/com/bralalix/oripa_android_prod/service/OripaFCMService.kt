/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the application's shared
 * repositories. onCreate copies the application's coroutine scope and repositories into lateinit
 * fields, which must happen before the other callbacks use them. A refreshed device token is sent
 * to the server on the application scope. Each incoming message is parsed and shown as a
 * notification only when parsing gives a non-null result.
 */
package com.bralalix.oripa_android_prod.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bralalix.oripa_android_prod.OripaApplication
import com.bralalix.oripa_android_prod.repository.NotificationRepository
import com.bralalix.oripa_android_prod.repository.RestRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

class OripaFCMService : FirebaseMessagingService() {
    private lateinit var app: OripaApplication
    private lateinit var appUiScope: CoroutineScope
    private lateinit var notificationRepository: NotificationRepository
    private lateinit var restRepository: RestRepository
    private val TAG = javaClass.simpleName

    /**
     * Android calls onCreate before it delivers any token or message callback, so the lateinit
     * fields are set before they are read.
     */
    override fun onCreate() {
        super.onCreate()
        app = application as OripaApplication
        appUiScope = app.appUiScope
        notificationRepository = app.notificationRepository
        restRepository = app.restRepository
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // The upload runs on the application-wide scope, so it is not tied to this callback's
        // return; a failure is only logged and not retried here.
        appUiScope.launch {
            try {
                restRepository.pushToken(token)
                Timber.tag(TAG).v("Firebase: OnCompleteListener: FCM device token has sent to Oripa server.")
            } catch (e: Exception) {
                Timber.tag(TAG).d(e, "Firebase: OnCompleteListener: Error has occurred when send FCM device token to Oripa server.")
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.tag(TAG).i("onMessageReceived: remoteMessage=%s", remoteMessage)
        val message = notificationRepository.parseMessage(remoteMessage)
        // A null from parseMessage drops the message without showing anything.
        if (message != null) {
            notificationRepository.showNotification(message)
        }
    }
}
