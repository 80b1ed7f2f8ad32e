/*
 * Declares Retrofit HTTP endpoints for products, storage, dashboard, cart and transactions; every
 * call suspends and returns a Retrofit Response, so callers must check the status themselves. The
 * token is sent in the Authorization header exactly as passed, so any scheme prefix must already
 * be part of it.
 */
package com.galvoro.shop.api

import com.galvoro.shop.model.Product
import com.galvoro.shop.model.Transaction
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @GET("product")
    suspend fun getProducts(@Header("Authorization") token: String): Response<List<Product>>

    @GET("dashboard")
    suspend fun getDashboard(@Header("Authorization") token: String): Response<Map<String, Any>>

    @GET("storage")
    suspend fun getStorage(@Header("Authorization") token: String): Response<List<Product>>

    @POST("onsale")
    suspend fun addToCart(
        @Header("Authorization") token: String,
        @Body payload: Map<String, Any?>
    ): Response<Unit>

    /**
     * The id fills the {id} path segment, and each element of the returned list is an untyped
     * key-value map rather than a model class.
     */
    @GET("transactions/{id}")
    suspend fun getTransaction(
        @Header("Authorization") token: String,
        @Path("id") transactionId: String
    ): Response<List<Map<String, Any>>>

    @POST("transactions")
    suspend fun createDraft(@Header("Authorization") token: String): Response<Transaction>

    @PATCH("transactions/{id}")
    suspend fun finalizeSale(
        @Header("Authorization") token: String,
        @Path("id") transactionId: String,
        @Body payload: Map<String, Any?>
    ): Response<Unit>
}
