package com.bralalix.oripa_android_prod.network.rest

/**
 * 自前のAPI（APIリポジトリにある）以外のAPIを叩く際は必ずこのアノテーションをつける
 */
annotation class PublicAPI
