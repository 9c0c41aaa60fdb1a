/*
 * Wraps the app's REST API behind one repository. The constructor builds an OkHttp client around
 * an authorization interceptor, creates the Retrofit service from it, and seeds the interceptor
 * with the stored login token. The point calls are enqueued and report through an ApiCallback on
 * the main thread. The push-token, cache-lifetime and download calls are suspend functions run on
 * a three-thread pool. The interceptor is the shared state, and setLoginToken replaces the token
 * it holds.
 */
package com.bralalix.oripa_android_prod.repository

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.bralalix.oripa_android_prod.model.MovieCacheLifetime
import com.bralalix.oripa_android_prod.network.rest.ApiCallback
import com.bralalix.oripa_android_prod.network.rest.AuthorizationInterceptor
import com.bralalix.oripa_android_prod.network.rest.OripaApiService
import com.bralalix.oripa_android_prod.network.rest.RestApiException
import com.bralalix.oripa_android_prod.util.OripaPreferences
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

class RestRepository(preferences: OripaPreferences) {
    private val TAG = this.javaClass.simpleName
    private val authorizationInterceptor = AuthorizationInterceptor()
    private val apiService: OripaApiService
    /**
     * The suspend methods switch to this pool of three threads, which also carries the blocking
     * file copy in downloadMovie.
     */
    private val dispatcher = Executors.newFixedThreadPool(3).asCoroutineDispatcher()


    init {
        val okHttpClient =
            OkHttpClient.Builder()
                .addInterceptor(authorizationInterceptor)
                .addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                })
                .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("oripa.api.url", "https://api-host.example/api/"))
            .addConverterFactory(MoshiConverterFactory.create())
            // Call callbacks run on the main thread, as Retrofit does by default only on Dalvik.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .client(okHttpClient)
            .build()

        this.apiService = retrofit.create(OripaApiService::class.java)

        val token = preferences.getLoginToken()
        // TextUtils.isEmpty treats null and "" alike, so either leaves the interceptor's token
        // untouched at startup.
        if (!TextUtils.isEmpty(token)) {
            setLoginToken(token)
        }

    }

    /**
     * Writes straight into the interceptor every request passes through, and a null argument is
     * stored as null.
     */
    fun setLoginToken(token: String?) {
        authorizationInterceptor.loginToken = token
    }

    fun addUserPoint(packageName: String, productId: String, purchaseToken: String,
                     point: String, price: String, callback: ApiCallback<Unit>) {
        Timber.tag(TAG).i("requestToAddUserPoint: packageName=%s", packageName)
        // The service takes point first, so the arguments are reordered relative to this method's
        // parameters.
        apiService.addUserPoint(point, packageName, productId, purchaseToken, price).enqueue(object : Callback<Unit> {
            override fun onFailure(call: Call<Unit>, t: Throwable) {
                callback.onError(t)
            }
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                // Transport failures reach onFailure with the Throwable unchanged. A non-2xx reply
                // becomes a RestApiException carrying the error body text, or null when there is
                // none.
                if (response.isSuccessful) {
                    callback.onSuccess(response.body()!!)
                } else {
                    callback.onError(RestApiException(response.errorBody()?.string()))
                }
            }
        })
    }

    /**
     * Mirrors addUserPoint's callback handling for reporting a failed point addition.
     */
    fun addUserPointError(point: String, msg: String, callback: ApiCallback<Unit>) {
        Timber.tag(TAG).i("requestToAddUserPointError: point=%s, msg=%s", point, msg)
        apiService.addUserPointError(point, msg).enqueue(object : Callback<Unit> {
            override fun onFailure(call: Call<Unit>, t: Throwable) {
                callback.onError(t)
            }
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                if (response.isSuccessful) {
                    callback.onSuccess(response.body()!!)
                } else {
                    callback.onError(RestApiException(response.errorBody()?.string()))
                }
            }
        })
    }


    suspend fun pushToken(token: String){
        Timber.tag(TAG).i("requestToPushToken: token=%s", token)
        withContext(dispatcher) {
            apiService.pushToken(token)
        }
    }

    suspend fun getMovieCacheLifetime(): MovieCacheLifetime {
        // The request runs on the pool, and toEntity converts the result after control returns to
        // the caller's context.
        return withContext(dispatcher) {
            apiService.getMovieCacheLifetime()
        }.toEntity()
    }


    suspend fun downloadMovie(videoUrl: String, saveTo: File?) {
        withContext(dispatcher) {
            val response = apiService.downloadFile(videoUrl)
            // A missing body, as on a non-2xx reply, throws RestApiException out of the suspend
            // call instead of writing a file.
            val responseBody = response.body()
                ?: throw RestApiException("Could not download video. ${response.errorBody()}")

            // FileOutputStream truncates any existing file. The use block closes it even if the
            // copy throws partway.
            FileOutputStream(saveTo).use { out ->
                responseBody.byteStream().copyTo(out)
            }
        }
    }
}
