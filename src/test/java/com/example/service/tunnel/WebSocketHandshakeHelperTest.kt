/*
 * Feeds canned server replies to WebSocketHandshakeHelper.performHandshake through in-memory
 * streams. It checks both the request the helper writes and how it treats the status line. With no
 * payload, the helper builds a standard WebSocket upgrade; with a payload, it sends that text with
 * its tokens replaced. A 101 or 2xx status line is returned to the caller, while a refusal throws
 * a WebSocketException that carries the status code.
 */
package com.example.service.tunnel

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(AndroidJUnit4::class)
class WebSocketHandshakeHelperTest {

    /**
     * The server's bytes as a stream, which the helper reads as it would a socket's input.
     */
    private fun reply(text: String) = ByteArrayInputStream(text.toByteArray())

    @Test
    fun sendsUpgradeRequestAndAccepts101LeavingDataUnread() {
        val out = ByteArrayOutputStream()
        val input = reply("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\nDATA")
        // A null payload selects the standard upgrade request.
        val status = WebSocketHandshakeHelper.performHandshake(input, out, "sg.example", "/ssh", null, 443)
        assertEquals("HTTP/1.1 101 Switching Protocols", status)
        val request = out.toString()
        // The request line and Host header come first, built from the path and host arguments.
        assertTrue(request.startsWith("GET /ssh HTTP/1.1\r\nHost: sg.example\r\n"))
        // Only the key's header name is checked, not its value.
        listOf("Upgrade: websocket\r\n", "Connection: Upgrade\r\n", "Sec-WebSocket-Key: ", "Sec-WebSocket-Version: 13\r\n")
            .forEach { assertTrue(it, request.contains(it)) }
        assertTrue(request.endsWith("\r\n\r\n"))
        // The helper stops reading at the blank line that ends the headers, leaving DATA unread
        // for the tunnel.
        assertEquals("DATA", input.readBytes().decodeToString())
    }

    @Test
    fun sendsCustomPayloadWithTokensReplacedAndAccepts2xx() {
        val out = ByteArrayOutputStream()
        val status = WebSocketHandshakeHelper.performHandshake(
            reply("HTTP/1.1 200 OK\r\n\r\n"), out, "bug.example", "/ssh", "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]", 80
        )
        assertEquals("HTTP/1.1 200 OK", status)
        // With a payload, the request is exactly that text: [crlf] becomes CRLF and [host] becomes
        // the host argument, and no upgrade headers are added.
        assertEquals("GET / HTTP/1.1\r\nHost: bug.example\r\n\r\n", out.toString())
    }

    @Test
    fun refusedUpgradeThrowsWithCode() {
        val e = assertThrows(TunnelException.WebSocketException::class.java) {
            WebSocketHandshakeHelper.performHandshake(
                reply("HTTP/1.1 403 Forbidden\r\n\r\n"), ByteArrayOutputStream(), "sg.example", "/ws", null, 443
            )
        }
        // statusCode is parsed from the status line, 403 here.
        assertEquals(403, e.statusCode)
        assertEquals("WEBSOCKET", e.failedLayer)
    }
}
