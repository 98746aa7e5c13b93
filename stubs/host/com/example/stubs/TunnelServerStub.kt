/*
 * STAND-IN for the operator's tunnel server (the SSH-WebSocket or VMess endpoint), which cannot
 * be reached here. A TCP server on a local port: it reads the HTTP upgrade request or custom
 * payload up to its blank line, answers with [status] (101 Switching Protocols unless a test sets
 * another), then relays every byte it receives back to the sender. With TLS it serves a
 * self-signed certificate made with the JDK's keytool; only the tests trust it, through the
 * javax.net.ssl.trustStore system properties that start() sets.
 */
package com.example.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class TunnelServerStub private constructor(private val listener: ServerSocket) {

    val port: Int get() = listener.localPort

    /** The status line sent after the request; tests may set e.g. "HTTP/1.1 403 Forbidden". */
    @Volatile var status = "HTTP/1.1 101 Switching Protocols"
    /** Every request head received (up to and without its blank line). */
    val requests = CopyOnWriteArrayList<String>()
    /** Bytes relayed back after the handshake. */
    val relayedBytes = AtomicLong()
    /** Client connections not yet closed by the client. */
    val openConnections = AtomicInteger()
    private val clients = CopyOnWriteArrayList<Socket>()

    init {
        thread(isDaemon = true, name = "tunnel-stub-$port") {
            while (!listener.isClosed) {
                val client = try { listener.accept() } catch (e: Exception) { break }
                clients += client
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        openConnections.incrementAndGet()
        try { relay(it) } finally { openConnections.decrementAndGet() }
    }

    private fun relay(client: Socket) {
        val input = client.getInputStream()
        val output = client.getOutputStream()
        val head = try { readHead(input) } catch (e: Exception) { null } ?: return
        requests += head
        output.write("$status\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".toByteArray())
        output.flush()
        if (!status.contains(" 101 ") && !status.contains(" 200 ")) return
        val buffer = ByteArray(16384)
        while (true) {
            val n = try { input.read(buffer) } catch (e: Exception) { -1 }
            if (n < 0) break
            output.write(buffer, 0, n)
            output.flush()
            relayedBytes.addAndGet(n.toLong())
        }
    }

    private fun readHead(input: InputStream): String? {
        val head = ByteArrayOutputStream()
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            head.write(b)
        }
        return head.toString("ISO-8859-1").removeSuffix("\r\n\r\n")
    }

    fun close() = listener.close()

    /** Closes this server's end of every client connection, as a server going away does. */
    fun dropClients() = clients.forEach { it.close() }

    companion object {
        private const val PASSWORD = "changeit"
        private val workDir by lazy { File("target/tunnel-stub").apply { mkdirs() } }
        /** Trusted by the tests (it is their trust store). */
        private val trustedStore by lazy { keyStore("trusted") }
        /** A certificate nobody trusts. */
        private val untrustedStore by lazy { keyStore("untrusted") }

        /** Starts a plain TCP server, or one that speaks TLS first; untrusted serves a foreign certificate. */
        fun start(tls: Boolean = false, untrusted: Boolean = false): TunnelServerStub {
            val address = InetAddress.getByName("127.0.0.1")
            val listener = if (!tls) ServerSocket(0, 50, address) else {
                System.setProperty("javax.net.ssl.trustStore", trustedStore.path)
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                val keys = KeyStore.getInstance("PKCS12").apply {
                    (if (untrusted) untrustedStore else trustedStore).inputStream().use { load(it, PASSWORD.toCharArray()) }
                }
                val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
                val context = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
                context.serverSocketFactory.createServerSocket(0, 50, address)
            }
            return TunnelServerStub(listener)
        }

        private fun keyStore(name: String): File {
            val file = File(workDir, "$name.p12")
            if (!file.exists()) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD
                ).redirectErrorStream(true).start()
                val output = process.inputStream.readBytes().decodeToString()
                check(process.waitFor() == 0) { "keytool failed: $output" }
            }
            return file
        }
    }
}
