/*
 * STAND-IN for the store backend (ApiClient.BASE_URL, Retrofit RullzyeApiService) and the
 * public-IP service, which cannot be reached here. A small HTTP server on a local port, written
 * from the app's callers with the JSON names of data/model; state lives in memory.
 * Billing stand-in: an order always stays unpaid ("pending"); only test code may change that.
 */
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serves the store's JSON routes on a loopback HTTP server, from a catalogue file read once at
 * construction, with orders, trials and users held in memory. start() builds a single instance on
 * a free port and writes its address into system properties. Each handler runs inside route's
 * try/catch, so any exception becomes a 500 whose message is sent as plain text by reply. An order
 * from createOrder stays "pending", and orderStatus and myAccounts only hand out its credentials
 * once code holding the public orders map sets its paymentStatus to "paid". Trials are keyed by
 * email, so a second trial for the same email gets a 409.
 */
class StoreBackendStub private constructor(private val server: HttpServer) {

    class Order(
        val reffId: String,
        val product: JSONObject,
        val durationDays: Int,
        val email: String,
        val username: String,
        val password: String,
        val expiresAtMillis: Long,
        @Volatile var paymentStatus: String = "pending"
    )

    class Account(val id: String, val email: String, val protocol: String, val host: String, val port: Int,
                  val username: String, val password: String, val expiry: String)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Host and port handed out in accounts: where the tunnel server answers. */
    @Volatile var tunnelHost = "127.0.0.1"
    @Volatile var tunnelPort = 443
    /** When set, api/stats answers 500, so the app falls back to its reachability check. */
    @Volatile var failStats = false

    val orders = ConcurrentHashMap<String, Order>()
    private val trials = ConcurrentHashMap<String, Account>()
    private val users = ConcurrentHashMap<String, JSONObject>()
    private val catalogue = JSONObject(File(CATALOGUE_FILE).readText())
    private val products: JSONArray = catalogue.getJSONArray("products")
    private val counter = AtomicInteger(0)
    private val random = SecureRandom()

    init {
        route("/api/products") { ex -> reply(ex, 200, JSONObject().put("status", "success").put("total", products.length()).put("products", products)) }
        route("/api/auth/google", ::authGoogle)
        route("/api/order/create", ::createOrder)
        route("/api/order/status/", ::orderStatus)
        route("/api/trial/create", ::createTrial)
        route("/api/app/my-accounts", ::myAccounts)
        route("/api/stats", ::stats)
        route("/json") { ex ->
            val caller = ex.remoteAddress.address
            reply(ex, 200, JSONObject().put("query", caller.hostAddress)
                .put("country", if (caller.isLoopbackAddress) "Local machine" else "Unknown")
                .put("isp", if (caller.isLoopbackAddress) "Loopback" else "Unknown"))
        }
        server.start()
    }

    private fun route(path: String, handler: (HttpExchange) -> Unit) = server.createContext(path) { ex ->
        try { handler(ex) } catch (e: Exception) { reply(ex, 500, error(e.toString())) }
    }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    /** A non-2xx reply carries only its message, as plain text: the app shows an error body as it is. */
    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val failed = code !in 200..299
        val bytes = (if (failed) json.getString("message") else json.toString()).toByteArray()
        ex.responseHeaders.add("Content-Type", if (failed) "text/plain; charset=utf-8" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun secret() = (1..10).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")

    private fun authGoogle(ex: HttpExchange) {
        val req = body(ex)
        val email = req.optString("email")
        if (email.isBlank()) return reply(ex, 400, error("Email Google wajib diisi"))
        val user = JSONObject().put("email", email).put("name", req.optString("name"))
            .put("picture", req.optString("avatar_url")).put("logged_in", true)
        users[email] = user
        reply(ex, 200, JSONObject().put("status", "success").put("user", user).put("token", UUID.randomUUID().toString()))
    }

    private fun createOrder(ex: HttpExchange) {
        val req = body(ex)
        val productId = req.opt("product_id")?.toString() ?: ""
        val product = (0 until products.length()).map { products.getJSONObject(it) }
            .firstOrNull { it.get("id").toString() == productId || it.optString("code") == productId }
        val email = req.optString("customer_email")
        val username = req.optString("username_desired")
        val problem = when {
            product == null -> "Produk $productId tidak ditemukan"
            email.isBlank() -> "Email pelanggan wajib diisi"
            username.isBlank() -> "Username wajib diisi"
            else -> null
        }
        if (problem != null || product == null) return reply(ex, 200, error(problem ?: ""))
        val reffId = "RZ${System.currentTimeMillis()}${counter.incrementAndGet()}"
        val amount = product.getLong("price")
        val expires = System.currentTimeMillis() + ORDER_TTL_MILLIS
        orders[reffId] = Order(reffId, product, req.optInt("duration_days", product.optInt("duration", 30)),
            email, username, secret(), expires)
        reply(ex, 200, JSONObject().put("status", "success").put("reff_id", reffId).put("order_id", reffId)
            .put("amount_request", amount).put("amount_total", amount).put("product_name", product.getString("name"))
            .put("qr_string", qris(reffId, amount)).put("expired_at", expires.toString()))
    }

    /** A QRIS-shaped payload (EMV tag-length-value) naming the order and amount. */
    private fun qris(reffId: String, amount: Long): String {
        fun tlv(tag: String, value: String) = tag + value.length.toString().padStart(2, '0') + value
        return tlv("00", "01") + tlv("01", "12") + tlv("26", tlv("00", "ID.CO.QRIS.WWW") + tlv("01", reffId)) +
            tlv("53", "360") + tlv("54", amount.toString()) + tlv("58", "ID") + tlv("59", "RULLZYE STORE")
    }

    private fun orderStatus(ex: HttpExchange) {
        val reffId = ex.requestURI.path.substringAfterLast('/')
        val order = orders[reffId] ?: return reply(ex, 404, error("Pesanan $reffId tidak ditemukan"))
        val json = JSONObject().put("status", "success").put("payment_status", order.paymentStatus)
            .put("amount_total", order.product.getLong("price"))
        if (order.paymentStatus == "paid") {
            json.put("account", JSONObject().put("server", tunnelHost).put("port", tunnelPort)
                .put("username", order.username).put("password", order.password)
                .put("protocol", order.product.getString("protocol")).put("location", order.product.getString("server"))
                .put("exp", "${order.durationDays} Hari"))
        }
        reply(ex, 200, json)
    }

    private fun createTrial(ex: HttpExchange) {
        val req = body(ex)
        val email = req.optString("customer_email")
        if (email.isBlank()) return reply(ex, 400, error("Email wajib diisi"))
        val account = Account("trial_${counter.incrementAndGet()}", email, req.optString("protocol", "SSH WebSocket"),
            tunnelHost, tunnelPort, "trial${counter.get()}", secret(), "1 Hari")
        if (trials.putIfAbsent(email, account) != null) {
            return reply(ex, 409, error("Trial untuk $email sudah pernah dibuat"))
        }
        reply(ex, 200, JSONObject().put("status", "success").put("protocol", account.protocol)
            .put("remaining_quota", 0)
            .put("account", JSONObject().put("host", account.host).put("username", account.username)
                .put("password", account.password).put("exp", account.expiry).put("type", "ssh")))
    }

    private fun myAccounts(ex: HttpExchange) {
        val email = ex.requestURI.query.orEmpty().split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "email" }?.getOrNull(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }.orEmpty()
        val accounts = listOfNotNull(trials[email]) + orders.values
            .filter { it.email == email && it.paymentStatus == "paid" }
            .map { Account(it.reffId, email, it.product.getString("protocol"), tunnelHost, tunnelPort,
                it.username, it.password, "${it.durationDays} Hari") }
        val list = JSONArray()
        accounts.forEach {
            list.put(JSONObject().put("order_id", it.id).put("host", it.host).put("port", it.port)
                .put("username", it.username).put("password", it.password).put("protocol", it.protocol)
                .put("expiry", it.expiry))
        }
        reply(ex, 200, JSONObject().put("status", "success").put("count", list.length()).put("accounts", list))
    }

    /** Figures read from this machine: load, memory, uptime, and the catalogue's server list. */
    private fun stats(ex: HttpExchange) {
        if (failStats) return reply(ex, 500, error("stats unavailable"))
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val cpu = (os.systemLoadAverage.coerceAtLeast(0.0) / os.availableProcessors * 100).coerceAtMost(100.0)
        val total = os.totalMemorySize
        val ramPercent = if (total > 0) (total - os.freeMemorySize) * 100.0 / total else 0.0
        val uptimeSeconds = File("/proc/uptime").takeIf { it.exists() }?.readText()?.substringBefore(' ')?.toDouble()?.toLong()
            ?: (ManagementFactory.getRuntimeMXBean().uptime / 1000)
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1000) }
        val ping = ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
        val servers = catalogue.getJSONArray("servers")
        val locations = JSONArray()
        for (i in 0 until servers.length()) {
            locations.put(JSONObject(servers.getJSONObject(i).toString()).put("ping", "$ping ms").put("status", "online"))
        }
        reply(ex, 200, JSONObject().put("status", "success").put("server_ip", "127.0.0.1")
            .put("cpu", "%.0f%%".format(cpu)).put("cpu_cores", os.availableProcessors.toString())
            .put("ram_percent", ramPercent).put("total_ram", "${total / (1024 * 1024 * 1024)} GB RAM")
            .put("uptime", "${uptimeSeconds / 86400}d ${uptimeSeconds % 86400 / 3600}h ${uptimeSeconds % 3600 / 60}m")
            .put("server_locations", locations).put("total_products", products.length()))
    }

    companion object {
        private const val CATALOGUE_FILE = "stubs/host/store-catalogue.json"
        private const val ORDER_TTL_MILLIS = 15 * 60 * 1000L

        @Volatile private var running: StoreBackendStub? = null

        /**
         * Starts the stand-in once and points the app's settings (system properties) at it.
         */
        @Synchronized
        fun start(): StoreBackendStub = running ?: StoreBackendStub(
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { executor = java.util.concurrent.Executors.newCachedThreadPool() }
        ).also {
            running = it
            System.setProperty("rullzye.api.baseUrl", it.baseUrl)
            System.setProperty("rullzye.ipcheck.url", "${it.baseUrl}json")
            System.setProperty("rullzye.server.host", "127.0.0.1")
            System.setProperty("rullzye.server.port", it.port.toString())
        }
    }
}
