/*
 * Keeps the login token in both app preferences and the REST repository, reads it back from
 * preferences, extracts item ids and video data from custom URIs, and posts a test notification.
 */
package com.bralalix.oripa_android_prod.ui.main

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.bralalix.oripa_android_prod.OripaApplication
import com.bralalix.oripa_android_prod.repository.NotificationRepository

class WebViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<OripaApplication>()
    private val preferences = app.preferences
    private val notificationRepository = app.notificationRepository
    private val restRepository = app.restRepository
    private val TAG = javaClass.simpleName

    fun setLoginToken(token: String) {
        preferences.setLoginToken(token)
        restRepository.setLoginToken(token)
    }

    val loginToken: String?
        get() = preferences.getLoginToken()

    /**
     * Preferences get an empty string but the REST repository gets null.
     */
    fun removeLoginToken() {
        preferences.setLoginToken("")
        restRepository.setLoginToken(null)
    }

    fun getOripaItemId(url: Uri): String {
        // The URI host serves as the item id; the !! throws when the URI has no host.
        return url.host!!
    }

    data class MovieUriData(
        val videoUrl: String,
        val videoCallbackUrl: String,
    )

    fun parseMovieUri(uri: Uri): MovieUriData? {
        if (uri.scheme != "mov") {
            return null
        }
        /**
         * For mov:x;v;cb, index 1 is v and index 2 is cb; extra parts are ignored, and fewer than
         * three return null.
         */
        val parts = uri.toString().split(";")
        val videoUrl = parts.getOrNull(1) ?: return null
        val videoCallbackUrl = parts.getOrNull(2) ?: return null
        return MovieUriData(videoUrl, videoCallbackUrl)
    }

    fun notifyForDebug() {
        val notificationMessage = NotificationRepository.NotificationMessage("test message", "title")
        notificationRepository.showNotification(notificationMessage)
    }
}
