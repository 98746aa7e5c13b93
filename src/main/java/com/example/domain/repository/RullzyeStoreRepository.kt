/*
 * Declares the suspend calls of a store backend: Google sign-in, trial creation, products,
 * ordering and order status, server stats, accounts by email and a public IP check. Every call
 * returns an ApiResult, so callers handle success and failure through one wrapper type.
 */
package com.example.domain.repository

import com.example.data.api.ApiResult
import com.example.domain.model.OrderDetail
import com.example.domain.model.Product
import com.example.domain.model.ServerStats
import com.example.domain.model.UserAccount
import com.example.domain.model.UserSession

interface RullzyeStoreRepository {
    suspend fun authenticateGoogle(email: String, name: String, googleId: String, avatarUrl: String): ApiResult<UserSession>
    suspend fun createTrial(email: String, protocol: String, location: String): ApiResult<UserAccount>
    suspend fun getProducts(): ApiResult<List<Product>>
    suspend fun createOrder(productId: String, durationDays: Int, email: String, desiredUsername: String): ApiResult<OrderDetail>
    suspend fun getOrderStatus(reffId: String): ApiResult<OrderDetail>
    suspend fun getServerStats(): ApiResult<ServerStats>
    suspend fun getMyAccounts(email: String): ApiResult<List<UserAccount>>
    /**
     * The Triple's three strings carry no labels, so callers depend on the implementation's
     * element order.
     */
    suspend fun checkPublicIp(): ApiResult<Triple<String, String, String>>
}
