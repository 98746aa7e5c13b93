/*
 * Declares the backend endpoints as suspending Retrofit calls that return the raw Response, so
 * callers must check success and status themselves, for example with toUserFriendlyMessage on an
 * error. Paths are relative and resolve against the client's base URL.
 */
package com.example.data.api

import com.example.data.model.CreateOrderRequest
import com.example.data.model.CreateOrderResponse
import com.example.data.model.GoogleAuthRequest
import com.example.data.model.GoogleAuthResponse
import com.example.data.model.IpCheckResponse
import com.example.data.model.MyAccountsResponse
import com.example.data.model.OrderStatusResponse
import com.example.data.model.ProductsResponse
import com.example.data.model.ServerStatsResponse
import com.example.data.model.TrialCreateRequest
import com.example.data.model.TrialCreateResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface RullzyeApiService {

    @GET("api/products")
    suspend fun getProducts(): Response<ProductsResponse>

    @POST("api/auth/google")
    suspend fun authenticateGoogle(
        @Body request: GoogleAuthRequest
    ): Response<GoogleAuthResponse>

    @POST("api/order/create")
    suspend fun createOrder(
        @Body request: CreateOrderRequest
    ): Response<CreateOrderResponse>

    /**
     * Retrofit inserts reffId into the path and URL-encodes it.
     */
    @GET("api/order/status/{reff_id}")
    suspend fun getOrderStatus(
        @Path("reff_id") reffId: String
    ): Response<OrderStatusResponse>

    @GET("api/app/my-accounts")
    suspend fun getMyAccounts(
        @Query("email") email: String
    ): Response<MyAccountsResponse>

    @POST("api/trial/create")
    suspend fun createTrial(
        @Body request: TrialCreateRequest
    ): Response<TrialCreateResponse>

    @GET("api/stats")
    suspend fun getServerStats(): Response<ServerStatsResponse>

    @GET
    suspend fun checkPublicIp(
        @Url url: String = System.getProperty("rullzye.ipcheck.url", "http://ip-api.com/json")
    ): Response<IpCheckResponse>
}
