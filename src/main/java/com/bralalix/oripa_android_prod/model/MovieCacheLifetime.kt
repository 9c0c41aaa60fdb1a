package com.bralalix.oripa_android_prod.model

/**
 * How many days a cached movie lives.
 */
data class MovieCacheLifetime(
    val days: Int
)
