/*
 * Adds a bearer token to outgoing Retrofit requests. Methods marked with the PublicAPI annotation
 * are always sent unchanged, whatever the token. Other requests get an Authorization header only
 * while loginToken is set.
 */
package com.bralalix.oripa_android_prod.network.rest

import com.bralalix.oripa_android_prod.util.TAG
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation
import timber.log.Timber

class AuthorizationInterceptor : Interceptor {
    /**
     * Read on every request, so a change applies to later calls; while it is null, requests go out
     * without the header.
     */
    var loginToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only requests created through a Retrofit interface carry an Invocation tag; any other
        // request makes this line throw.
        val invocation = request.tag(Invocation::class.java)!!
        val method = invocation.method()

        val annotation = method.getAnnotation(PublicAPI::class.java)
        if (annotation != null) {
            Timber.tag(TAG).v("with @PublicAPI: url=${request.url()}")
        }
        // The PublicAPI check comes first, so third-party hosts never receive the token.
        val newRequest = when {
            annotation != null -> {
                // 外部APIとやりとりする場合、Authorizationヘッダは不要
                request
            }
            loginToken != null -> {
                request.newBuilder()
                    .addHeader("Authorization", "Bearer $loginToken")
                    .build()
            }
            else -> request
        }
        return chain.proceed(newRequest)
    }
}
