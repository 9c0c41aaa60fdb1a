/*
 * Keeps the login token in a private SharedPreferences file; a token that was never set reads as
 * null.
 */
package com.bralalix.oripa_android_prod.util

import android.content.Context

/**
 * The app's settings kept in its SharedPreferences.
 */
class OripaPreferences(context: Context) {
    private val sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getLoginToken(): String? = sharedPreferences.getString(KEY_LOGIN_TOKEN, null)

    fun setLoginToken(token: String) {
        // apply writes to disk in the background, while reads made right after already see the new
        // value.
        sharedPreferences.edit().putString(KEY_LOGIN_TOKEN, token).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "oripa"
        private const val KEY_LOGIN_TOKEN = "login_token"
    }
}
