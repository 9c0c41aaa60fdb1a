/*
 * Builds the app's shared repositories once per process and exposes them through lateinit
 * properties with private setters, so onCreate must run before any of them is read. It also
 * registers the notification channel on Android O and later, and it starts a sweep of expired
 * movie caches without waiting for it to finish.
 */
package com.bralalix.oripa_android_prod

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.bralalix.oripa_android_prod.repository.BillingRepository
import com.bralalix.oripa_android_prod.repository.NotificationRepository
import com.bralalix.oripa_android_prod.repository.RestRepository
import com.bralalix.oripa_android_prod.ui.main.VideoCacheRepository
import com.bralalix.oripa_android_prod.util.OripaPreferences
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class OripaApplication : Application() {
    /**
     * App-wide scope on the main thread; work launched here outlives any activity or service.
     */
    val appUiScope = MainScope()

    lateinit var preferences: OripaPreferences
        private set
    lateinit var restRepository: RestRepository
        private set
    lateinit var notificationRepository: NotificationRepository
        private set
    lateinit var billingRepository: BillingRepository
        private set
    lateinit var videoCacheRepository: VideoCacheRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Order matters here: the REST repository takes the preferences, and the billing and video
        // cache repositories both take the REST repository.
        preferences = OripaPreferences(this)
        restRepository = RestRepository(preferences)
        notificationRepository = NotificationRepository(this)
        billingRepository = BillingRepository(this, restRepository)
        videoCacheRepository = VideoCacheRepository(this, restRepository)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.notification_channel_id),
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        // The sweep is launched, not awaited, so startup is not held up. With a 7-day lifetime
        // from the server, MainActivityTest expects a cached file that is 8 days old to be
        // removed.
        appUiScope.launch {
            videoCacheRepository.removeCachesIfExpired()
        }
    }
}
