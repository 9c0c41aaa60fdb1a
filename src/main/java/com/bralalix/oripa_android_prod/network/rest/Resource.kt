/*
 * Wraps a value in one of three states, Success, Error or Loading, and optionally carries data
 * alongside the Error and Loading states.
 */
package com.bralalix.oripa_android_prod.network.rest

/**
 * リソースの状態を表すsealed class
 */
sealed class Resource<out T>(
    val data: T? = null,
    val message: Throwable? = null
) {
    class Success<out T>(data: T) : Resource<T>(data)
    class Error<out T>(message: Throwable, data: T? = null) : Resource<T>(data, message)
    class Loading<out T>(data: T? = null) : Resource<T>(data)
}
