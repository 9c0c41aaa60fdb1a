/*
 * Retrofit interface for the app's REST endpoints. Relative paths resolve against the base URL set
 * where Retrofit is built, and responses are decoded by its converter. Requests pass through the
 * authorization interceptor, which reads the PublicAPI annotation to decide on the token.
 */
package com.bralalix.oripa_android_prod.network.rest

import com.bralalix.oripa_android_prod.network.rest.response.MovieCacheLifetimeGetResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface OripaApiService {
    /**
     * FCM Token
     */
    @FormUrlEncoded
    @Headers(
        "Accept: application/json",
        "cache-control: no-cache")
    /**
     * A suspend call that returns nothing, so failures surface only as thrown exceptions.
     */
    @POST("pushtoken?platform=android")
    suspend fun pushToken(@Field("token") token: String)

    /**
     * Add User Point
     */
    @FormUrlEncoded
    @Headers(
        "Accept: application/json",
        "cache-control: no-cache"
    )
    /**
     * Returns a Call rather than suspending, so nothing is sent until the caller executes or
     * enqueues it. All values, including point and price, travel as form strings.
     */
    @POST("userpoint?platform=android")
    fun addUserPoint(
        @Field("point") point: String,
        @Field("package_name") packageName: String,
        @Field("product_id") productId: String,
        @Field("purchase_token") purchaseToken: String,
        @Field("price") price: String
    ): Call<Unit>

    /**
     * Debugging User Point
     */
    @FormUrlEncoded
    @Headers(
        "Accept: application/json",
        "cache-control: no-cache"
    )
    /**
     * Same form as addUserPoint, carrying a point value and a message text.
     */
    @POST("userpointerror?platform=android")
    fun addUserPointError(
        @Field("point") point: String,
        @Field("msg") msg: String
    ): Call<Unit>

    /**
     * キャッシュ有効期間取得API
     */
    @Headers(
        "Accept: application/json",
        "cache-control: no-cache"
    )
    /**
     * The JSON body is decoded into MovieCacheLifetimeGetResponse, and toEntity turns it into the
     * model.
     */
    @GET("movie_cache_lifetime")
    suspend fun getMovieCacheLifetime(): MovieCacheLifetimeGetResponse

    @Streaming
    @PublicAPI
    @GET
    suspend fun downloadFile(@Url fileUrl: String): Response<ResponseBody>
}
