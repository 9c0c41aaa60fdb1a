/*
 * JSON response shape whose integer lifetime becomes the days of a MovieCacheLifetime model.
 */
package com.bralalix.oripa_android_prod.network.rest.response

import com.bralalix.oripa_android_prod.model.MovieCacheLifetime

class MovieCacheLifetimeGetResponse (
    val movie_cache_lifetime: Int
) {
    fun toEntity(): MovieCacheLifetime {
        return MovieCacheLifetime(days = movie_cache_lifetime)
    }
}
