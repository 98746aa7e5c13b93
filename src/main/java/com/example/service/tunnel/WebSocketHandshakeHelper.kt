package com.example.service.tunnel

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom

/**
 * Sends the HTTP upgrade request (or a custom payload) over an open stream and reads the reply.
 */
object WebSocketHandshakeHelper {

    private val random = SecureRandom()

    /**
     * Returns the reply's status line. Anything but 101, or a 2xx answer to a custom payload,
     * throws TunnelException.WebSocketException.
     */
    fun performHandshake(
        input: InputStream,
        output: OutputStream,
        host: String,
        path: String,
        customPayload: String?,
        port: Int
    ): String {
        val request = if (customPayload != null) {
            customPayload.replace("[host]", host).replace("[crlf]", "\r\n")
        } else {
            val key = ByteArray(16).also { random.nextBytes(it) }
            "GET $path HTTP/1.1\r\n" +
                "Host: $host\r\n" +
                "Upgrade: websocket\r\n" +
                "Connection: Upgrade\r\n" +
                "Sec-WebSocket-Key: ${Base64.encodeToString(key, Base64.NO_WRAP)}\r\n" +
                "Sec-WebSocket-Version: 13\r\n\r\n"
        }
        output.write(request.toByteArray(Charsets.ISO_8859_1))
        output.flush()

        val statusLine = readLine(input)
            ?: throw TunnelException.WebSocketException(path, null, null)
        // Headers are read up to the blank line so that no reply bytes are left before the tunnel
        // data.
        while (true) {
            val header = readLine(input) ?: break
            if (header.isEmpty()) break
        }
        val code = statusLine.split(" ").getOrNull(1)?.toIntOrNull()
        val accepted = code == 101 || (customPayload != null && code != null && code in 200..299)
        if (!accepted) {
            throw TunnelException.WebSocketException(path, code, statusLine)
        }
        return statusLine
    }

    /**
     * Reads one CRLF-terminated line byte by byte, so nothing past it is consumed; null at end of
     * stream.
     */
    private fun readLine(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (buffer.size() == 0) null else buffer.toString("ISO-8859-1")
            if (b == '\n'.code) return buffer.toString("ISO-8859-1").trimEnd('\r')
            buffer.write(b)
        }
    }
}
