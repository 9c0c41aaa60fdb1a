/*
 * Callback contract for an API call, reporting either a failure or the decoded body.
 */
package com.bralalix.oripa_android_prod.network.rest

abstract class ApiCallback<R> {
    abstract fun onError(t: Throwable)
    abstract fun onSuccess(body: R)
}
