/*
 * Implements the store repository by calling the API service's endpoints and turning each HTTP
 * response into an ApiResult holding a domain model, with a default for most missing response
 * fields. Each public method switches to Dispatchers.IO, calls one endpoint, maps a successful
 * body and returns ApiResult.Error with a message if the response fails or any exception is
 * thrown. Server stats have a second path: on an unsuccessful response or an exception, a direct
 * TCP connect to a configurable host stands in for the stats endpoint. Order creation returns a
 * reference ID that getOrderStatus later polls to learn the payment state and fetch credentials.
 */
package com.example.data.repository

import com.example.data.api.ApiClient
import com.example.data.api.ApiResult
import com.example.data.api.RullzyeApiService
import com.example.data.api.toUserFriendlyMessage
import com.example.data.model.CreateOrderRequest
import com.example.data.model.GoogleAuthRequest
import com.example.data.model.TrialCreateRequest
import com.example.domain.model.AccountStatus
import com.example.domain.model.DurationOption
import com.example.domain.model.OrderCredentials
import com.example.domain.model.OrderDetail
import com.example.domain.model.OrderStatus
import com.example.domain.model.Product
import com.example.domain.model.ServerStats
import com.example.domain.model.UserAccount
import com.example.domain.model.UserSession
import com.example.domain.repository.RullzyeStoreRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Real implementation of the backend repository that connects using the provided Retrofit service.
 * Handles API call exceptions and network faults.
 */
class RullzyeStoreRepositoryImpl(
    private val api: RullzyeApiService = ApiClient.apiService
) : RullzyeStoreRepository {

    /**
     * The outer try covers both the request and the mapping, so a parse exception while mapping
     * also goes to the socket fallback.
     */
    override suspend fun getServerStats(): ApiResult<ServerStats> = withContext(Dispatchers.IO) {
        try {
            val response = api.getServerStats()
            // A successful response with an empty body is treated like a failed one and goes to
            // the fallback.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                
                // Map CPU string like "4%" to integer
                val cpuVal = body.cpu?.replace("%", "")?.trim()?.toDoubleOrNull()?.toInt() ?: 0
                // A missing RAM figure becomes 0.
                val ramVal = body.ramPercent?.toInt() ?: 0
                // A null location list gives the two default names, but an empty list stays empty,
                // and the ping below then falls back to 15.
                val locList = body.serverLocations?.map { "${it.city} (${it.country})" } ?: listOf("Singapore", "Indonesia")
                // Only the first location's ping is used: "15ms" or "15 ms" gives 15, while
                // "15.3ms" fails toIntOrNull and gives 15 by default.
                val pingVal = body.serverLocations?.firstOrNull()?.ping?.replace("ms", "")?.trim()?.toIntOrNull() ?: 15

                // isOnline is true only when status is exactly "success"; any other status still
                // returns Success, but reports the server as offline.
                ApiResult.Success(
                    ServerStats(
                        isOnline = body.status == "success",
                        serverIp = body.serverIp ?: "203.0.113.10",
                        locations = locList,
                        cpuUsagePercent = cpuVal,
                        ramUsagePercent = ramVal,
                        latencyMs = pingVal,
                        uptime = body.uptime ?: "Online",
                        bandwidth = body.totalRam ?: "16 GB RAM"
                    )
                )
            } else {
                // Fall back to a direct reachability check of the server
                checkLiveServerReachability()
            }
        } catch (e: Exception) {
            // Any failure also falls back to the direct reachability check
            checkLiveServerReachability()
        }
    }

    /**
     * Opens a TCP connection to the main server (port 443 by default) and reports the connect
     * time as ping.
     */
    private fun checkLiveServerReachability(): ApiResult<ServerStats> {
        // Callers run this only inside withContext(Dispatchers.IO), which matters because the
        // connect blocks the thread for up to the timeout. A non-numeric port property makes toInt
        // throw inside this try, so it ends up as Error too.
        return try {
            val startTime = System.currentTimeMillis()
            val socket = java.net.Socket()
            val remote = java.net.InetSocketAddress(REACHABILITY_HOST, REACHABILITY_PORT)
            socket.connect(remote, 3000) // 3 second connect timeout
            // The measured connect time is the only live figure here; the other stats in the
            // result are fixed values.
            val ping = (System.currentTimeMillis() - startTime).toInt()
            socket.close()
            
            // Because of coerceAtLeast(5), a 2 ms connect is reported as 5 ms.
            ApiResult.Success(
                ServerStats(
                    isOnline = true,
                    serverIp = REACHABILITY_HOST,
                    locations = listOf("Singapore (SG-1)", "Jakarta (ID-1)"),
                    cpuUsagePercent = 8,
                    ramUsagePercent = 18,
                    latencyMs = ping.coerceAtLeast(5),
                    uptime = "Server Online",
                    bandwidth = "1 Gbps Port"
                )
            )
        } catch (e: Exception) {
            // Error is returned only when the connect fails or times out, which is the one way
            // getServerStats yields an Error.
            ApiResult.Error("Server tidak dapat dijangkau: ${e.localizedMessage}")
        }
    }

    /**
     * Each server product becomes one Product with a single DurationOption built from its price
     * and duration.
     */
    override suspend fun getProducts(): ApiResult<List<Product>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getProducts()
            // A successful response without a body or product list falls through to the Error on
            // the last line of the try.
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.products != null) {
                    // The id may come as a number or a string: 12.0 becomes "12", a string is used
                    // as is, and a missing id uses code, then "prod". A price of 25000 formats as
                    // "25,000" under a default locale that groups with commas, then becomes
                    // "Rp25.000". A features list sent by the server, even an empty one, is kept;
                    // only when it is missing is one built from the optional fields, with null
                    // entries left out.
                    val list = body.products.map { prod ->
                        Product(
                            id = prod.id?.let { if (it is Number) it.toLong().toString() else it.toString() }
                                ?: prod.code ?: "prod",
                            name = prod.name ?: "VPN Service",
                            category = prod.category?.uppercase() ?: "VPN",
                            protocol = prod.protocol ?: "SSH WebSocket",
                            location = prod.server ?: "Singapore",
                            durations = listOf(
                                DurationOption(
                                    days = prod.duration ?: 30,
                                    price = prod.price ?: 0L,
                                    formattedPrice = "Rp${String.format("%,d", prod.price ?: 0L).replace(',', '.')}"
                                )
                            ),
                            features = prod.features ?: listOfNotNull(
                                prod.speed,
                                prod.isp?.let { "Optimal: $it" },
                                prod.ipLimit?.let { "Limit: $it" },
                                prod.quotaMatch?.let { "Match: $it" }
                            ),
                            isAvailable = true
                        )
                    }
                    // The labelled return is needed so the Error below is not reached after a
                    // successful mapping.
                    return@withContext ApiResult.Success(list)
                }
            }
            // Any HTTP failure, or a successful response with no product list, ends here.
            ApiResult.Error(response.toUserFriendlyMessage())
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Gagal memuat katalog produk dari server")
        }
    }

    /**
     * Returns a PENDING order with the QRIS payment data; getOrderStatus is then polled with the
     * returned reffId.
     */
    override suspend fun createOrder(
        productId: String,
        durationDays: Int,
        email: String,
        desiredUsername: String
    ): ApiResult<OrderDetail> = withContext(Dispatchers.IO) {
        try {
            // A numeric ID such as "42" is sent as the number 42; anything else, such as "vpn-sg",
            // is sent as the string.
            val parsedProdId: Any = productId.toLongOrNull() ?: productId
            val request = CreateOrderRequest(
                productId = parsedProdId,
                durationDays = durationDays,
                customerEmail = email,
                usernameDesired = desiredUsername
            )
            
            val response = api.createOrder(request)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val message = body.message
                // An error needs all three: a status, one other than "success", and a message. A
                // failing status with no message goes on to the success mapping.
                if (body.status != null && body.status != "success" && message != null) {
                    return@withContext ApiResult.Error(message)
                }
                
                // reffId is preferred over orderId; if both are missing, the thrown exception is
                // caught below and its message becomes the Error text.
                val reffId = body.reffId ?: body.orderId ?: throw IllegalStateException("Server tidak mengembalikan ID pesanan")
                // amountTotal is preferred over amountRequest, with 0 if both are missing.
                val amountTotal = body.amountTotal ?: body.amountRequest ?: 0L
                
                // The expiry time is set on the device as now plus 86,400,000 ms (24 hours), not
                // taken from the server.
                ApiResult.Success(
                    OrderDetail(
                        reffId = reffId,
                        amount = amountTotal,
                        formattedAmount = "Rp${String.format("%,d", amountTotal).replace(',', '.')}",
                        qrImageUrl = body.qrImage,
                        qrString = body.qrString,
                        expiredAtMillis = System.currentTimeMillis() + (24 * 60 * 60 * 1000),
                        instructions = listOf(
                            "Buka aplikasi mobile banking atau e-wallet (BCA, GoPay, OVO, Dana, ShopeePay, LinkAja)",
                            "Pilih menu Bayar / Scan QRIS",
                            "Arahkan kamera ke kode QRIS di atas",
                            "Periksa detail dan konfirmasi pembayaran sebesar Rp${String.format("%,d", amountTotal).replace(',', '.')}",
                            "Tunggu status terverifikasi otomatis atau klik Cek Status Pembayaran"
                        ),
                        status = OrderStatus.PENDING
                    )
                )
            } else {
                // HTTP failures and empty bodies both end here.
                ApiResult.Error(response.toUserFriendlyMessage())
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Gagal membuat pesanan di server")
        }
    }

    /**
     * The result uses the reffId passed in, not one from the response body.
     */
    override suspend fun getOrderStatus(reffId: String): ApiResult<OrderDetail> = withContext(Dispatchers.IO) {
        try {
            val response = api.getOrderStatus(reffId)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // paymentStatus takes precedence over status, and "pending" is used when both are
                // missing.
                val rawStatus = body.paymentStatus ?: body.status ?: "pending"
                // The match ignores case, so "PAID" and "Settlement" both map to PAID; any unknown
                // value such as "processing" maps to PENDING.
                val mappedStatus = when (rawStatus.lowercase()) {
                    "paid", "success", "settlement" -> OrderStatus.PAID
                    "expired", "cancel" -> OrderStatus.EXPIRED
                    "failed" -> OrderStatus.FAILED
                    else -> OrderStatus.PENDING
                }
                
                // account is preferred over credentials; if neither is present, credentials stays
                // null. The port may come as a number or a string: "8443" gives 8443, while "abc"
                // or a missing port gives 443.
                val credsData = (body.account ?: body.credentials)?.let {
                    OrderCredentials(
                        server = it.server ?: it.host ?: "203.0.113.10",
                        port = when (val p = it.port) {
                            is Number -> p.toInt()
                            is String -> p.toIntOrNull() ?: 443
                            else -> 443
                        },
                        username = it.username ?: "",
                        password = it.password ?: "",
                        expired = it.exp ?: it.expiry ?: "30 Hari",
                        vmessLink = it.vmess ?: it.v2rayLink,
                        protocol = it.protocol ?: "SSH WebSocket",
                        location = it.location ?: "Server Premium"
                    )
                }
                
                // With no total, formattedAmount is empty instead of "Rp0". The expiry is
                // recomputed from the current time on every poll.
                val amtTotal = body.amountTotal ?: body.total ?: 0L
                ApiResult.Success(
                    OrderDetail(
                        reffId = reffId,
                        amount = amtTotal,
                        formattedAmount = if (amtTotal > 0L) "Rp${String.format("%,d", amtTotal).replace(',', '.')}" else "",
                        expiredAtMillis = System.currentTimeMillis() + (24 * 60 * 60 * 1000),
                        status = mappedStatus,
                        credentials = credsData
                    )
                )
            } else {
                // HTTP failures and empty bodies both end here.
                ApiResult.Error(response.toUserFriendlyMessage())
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Gagal mengambil status pesanan")
        }
    }

    /**
     * The passed-in Google profile values are used wherever the server's user object lacks a
     * field.
     */
    override suspend fun authenticateGoogle(
        email: String,
        name: String,
        googleId: String,
        avatarUrl: String
    ): ApiResult<UserSession> = withContext(Dispatchers.IO) {
        // The googleId is always the one passed in. If the server sends no token, one is made on
        // the device from the current time.
        try {
            val request = GoogleAuthRequest(email, name, googleId, avatarUrl)
            val response = api.authenticateGoogle(request)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // A successful HTTP response whose status is not exactly "success" is still an
                // Error.
                if (body.status == "success") {
                    ApiResult.Success(
                        UserSession(
                            email = body.user?.email ?: email,
                            name = body.user?.name ?: name,
                            googleId = googleId,
                            avatarUrl = body.user?.picture ?: avatarUrl,
                            token = body.token ?: "auth_${System.currentTimeMillis()}",
                            isLoggedIn = true
                        )
                    )
                } else {
                    ApiResult.Error(response.toUserFriendlyMessage())
                }
            } else {
                ApiResult.Error(response.toUserFriendlyMessage())
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Gagal melakukan autentikasi ke server")
        }
    }

    /**
     * A null account list gives Success with an empty list, not an Error.
     */
    override suspend fun getMyAccounts(email: String): ApiResult<List<UserAccount>> = withContext(Dispatchers.IO) {
        try {
            // Accounts with no orderId get an ID from their position, such as "acc_0" and "acc_1".
            // Every account is marked ACTIVE with a fixed location, and a blank v2rayLink becomes
            // null.
            val response = api.getMyAccounts(email)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val accounts = body.accounts?.mapIndexed { index, acc ->
                    UserAccount(
                        id = acc.orderId ?: "acc_$index",
                        protocol = acc.protocol ?: "SSH WebSocket",
                        location = "Server Premium",
                        server = acc.host ?: "203.0.113.10",
                        port = when (val p = acc.port) {
                            is Number -> p.toInt()
                            is String -> p.toIntOrNull() ?: 443
                            else -> 443
                        },
                        username = acc.username ?: "",
                        password = acc.password ?: "",
                        expiredDate = acc.expiry ?: "Aktif",
                        status = AccountStatus.ACTIVE,
                        vmessConfig = acc.v2rayLink?.takeIf { it.isNotBlank() }
                    )
                } ?: emptyList()
                // The list keeps the server's order.
                ApiResult.Success(accounts)
            } else {
                ApiResult.Error(response.toUserFriendlyMessage())
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Gagal memuat akun dari server")
        }
    }

    /**
     * Success requires a non-null account object in the body; a missing body or account gives an
     * Error.
     */
    override suspend fun createTrial(
        email: String,
        protocol: String,
        location: String
    ): ApiResult<UserAccount> = withContext(Dispatchers.IO) {
        try {
            // The request takes email, protocol and location in that order.
            val request = TrialCreateRequest(email, protocol, location)
            val response = api.createTrial(request)
            if (response.isSuccessful && response.body()?.account != null) {
                // The ID is built on the device from the current time, and the port is always 443.
                // The protocol from the response is preferred, the location is the one requested,
                // and the host is tried before the domain.
                val acc = response.body()!!.account!!
                ApiResult.Success(
                    UserAccount(
                        id = "trial_${System.currentTimeMillis()}",
                        protocol = response.body()?.protocol ?: protocol,
                        location = location,
                        server = acc.host ?: acc.domain ?: "203.0.113.10",
                        port = 443,
                        username = acc.username ?: "",
                        password = acc.password ?: "",
                        expiredDate = acc.exp ?: "3 Hari",
                        status = AccountStatus.ACTIVE,
                        vmessConfig = null
                    )
                )
            } else {
                ApiResult.Error(response.toUserFriendlyMessage())
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Gagal membuat akun trial di server")
        }
    }

    /**
     * The Triple holds, in order, the IP, the country and the ISP, with missing country or ISP
     * left as empty strings.
     */
    override suspend fun checkPublicIp(): ApiResult<Triple<String, String, String>> = withContext(Dispatchers.IO) {
        try {
            val response = api.checkPublicIp()
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val ip = body.query ?: ""
                val country = body.country ?: ""
                val isp = body.isp ?: ""
                // Without an IP the result is an Error even if country and ISP were returned.
                if (ip.isNotBlank()) {
                    ApiResult.Success(Triple(ip, country, isp))
                } else {
                    ApiResult.Error("IP publik tidak terdeteksi")
                }
            } else {
                ApiResult.Error(response.toUserFriendlyMessage())
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Gagal memeriksa IP publik")
        }
    }

    /**
     * Both values are computed getters, so a changed system property takes effect on the next
     * reachability check.
     */
    private companion object {
        /**
         * The server the reachability fallback connects to; the system properties
         * rullzye.server.host and rullzye.server.port override it, read at each check.
         */
        val REACHABILITY_HOST: String get() = System.getProperty("rullzye.server.host", "203.0.113.10")
        val REACHABILITY_PORT: Int get() = System.getProperty("rullzye.server.port", "443").toInt()
    }
}
