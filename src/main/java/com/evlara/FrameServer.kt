/*
 * Serves a small HTTP/1.1 protocol over raw sockets: the design page, device address, token
 * pairing, saved designs and one live LED frame. start binds the port and runs an acceptor thread
 * that passes each connection to a worker pool, where handle reads the request line and headers,
 * dispatches on method and path, and respond writes exactly one reply before the connection
 * closes. POST /frame and GET /frame/next share current and version through lock, so long-polling
 * readers wake as soon as a new frame arrives. Token checks go to Pairing and storage to Designs.
 */
package com.evlara

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Glyph design protocol.
 *
 * GET  /              The design page
 * GET  /ip            The device address
 * POST /pair          Pairs the X-Token with a PIN
 * GET  /pair          Whether the X-Token is paired
 * POST /unpair        Forgets the X-Token
 * POST /frame         Sets or updates the current frame
 * GET  /frame         The current frame
 * GET  /frame/next    Blocking wait for a frame newer than ?v=
 * GET  /designs       The saved designs
 * POST /designs       Saves a design
 * POST /designs/delete Deletes the comma-separated ids
 *
 * Frame and design endpoints require the X-Token header of a paired client.
 *
 * A frame is 625 bytes (0-255), one per LED.
 */
class FrameServer(
    private val wantedPort: Int,
    private val page: ByteArray,
    private val pairing: Pairing,
    private val designs: Designs,
    private val address: () -> String,
    private val onFrame: (values: IntArray) -> Unit,
) {
    /**
     * Volatile because port reads it from any thread while start and stop replace it.
     */
    @Volatile private var socket: ServerSocket? = null
    private var acceptor: Thread? = null

    // Each request runs on its own thread so a slow client doesn't hold up the others.
    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "frame-request").apply { isDaemon = true } }

    /**
     * Reads -1 before start and after stop.
     */
    val port: Int get() = socket?.localPort ?: -1

    // Long-polling clients wait on this lock for the next frame.
    private val lock = Object()
    /**
     * current and version are only read or written while holding lock; version starts at 0 and
     * each accepted POST /frame adds one.
     */
    private var current = ByteArray(FRAME_SIZE)
    private var version = 0L

    @Synchronized
    fun start(wifi: Boolean = false) {
        // Stopping first lets start be called again, closing the earlier socket and acceptor
        // before binding a new one.
        stop()
        val s = ServerSocket()
        // SO_REUSEADDR: TIME_WAIT from a recent connection must not block the port on reconnect.
        s.reuseAddress = true

        // With wifi, a null address binds all interfaces. Otherwise only loopback can connect. A
        // failed bind closes the socket before the error goes on.
        runCatching { s.bind(InetSocketAddress(if (wifi) null else InetAddress.getByName("127.0.0.1"), wantedPort)) }
            .onFailure { s.close() }.getOrThrow()
        socket = s
        // Closing the socket in stop makes accept throw, which ends this loop.
        acceptor = thread(isDaemon = true, name = "frame-server") {
            while (!s.isClosed) {
                val client = try { s.accept() } catch (e: IOException) { break }
                // use closes the connection after the single reply, and runCatching swallows any
                // failure in handle, so a bad request just drops its own connection.
                workers.execute { client.use { runCatching { handle(it) } } }
            }
        }
    }

    @Synchronized
    fun stop() {
        socket?.close()
        // The wait is capped at one second so stop cannot hang on the acceptor.
        acceptor?.join(1000)
        socket = null
        acceptor = null
    }

    private fun handle(client: Socket) {
        // A read that stalls for 5 seconds throws, which aborts only this request.
        client.soTimeout = 5000
        val input = client.getInputStream().buffered()
        val out = client.getOutputStream()

        // End of stream before a request line ends the connection with no reply.
        val request = readLine(input)?.split(" ") ?: return
        var length = -1
        var token: String? = null
        while (true) {
            val header = readLine(input) ?: return
            if (header.isEmpty()) break
            val colon = header.indexOf(':')
            // Lines with no colon, or with nothing before it, are skipped.
            if (colon > 0) {
                val value = header.substring(colon + 1).trim()
                when (header.substring(0, colon).trim().lowercase()) {
                    "content-length" -> length = value.toIntOrNull() ?: -1
                    "x-token" -> token = value
                }
            }
        }

        val method = request.getOrNull(0)
        val path = request.getOrNull(1)?.substringBefore('?') ?: ""
        when ("$method $path") {
            "GET /", "GET /index.html" -> respond(out, 200, "text/html; charset=utf-8", page)
            "GET /ip" -> respond(out, 200, "text/plain; charset=utf-8", address().toByteArray())

            "POST /pair" -> {
                // A Content-Length outside 0..16, or missing (-1), sends an empty PIN instead of
                // reading the body.
                val pin = if (length in 0..MAX_PIN) input.readNBytes(length).decodeToString() else ""
                respond(out, when (pairing.tryPin(token.orEmpty(), pin)) {
                    Pairing.Pin.OK -> 200
                    Pairing.Pin.WRONG -> 403
                    Pairing.Pin.CLOSED -> 409
                    Pairing.Pin.LOCKED -> 429
                    Pairing.Pin.TAKEN -> 423
                }, "text/plain", byteArrayOf())
            }
            "GET /pair" -> respond(out, 200, "text/plain",
                (if (pairing.isPaired(token)) "1" else "0").toByteArray())
            "POST /unpair" -> {
                pairing.remove(token)
                respond(out, 200, "text/plain", byteArrayOf())
            }

            "GET /designs" -> {
                if (!pairing.isPaired(token)) respond(out, 401, "text/plain", byteArrayOf())
                else respond(out, 200, "application/octet-stream", designs.all())
            }
            "POST /designs" -> {
                if (!pairing.isPaired(token)) respond(out, 401, "text/plain", byteArrayOf())
                else {
                    // The body is read only when Content-Length is exactly 625; the size check
                    // also rejects a body cut short by end of stream.
                    val cells = if (length == FRAME_SIZE) input.readNBytes(FRAME_SIZE) else null
                    if (cells == null || cells.size != FRAME_SIZE)
                        respond(out, 400, "text/plain", "Expected $FRAME_SIZE bytes".toByteArray())
                    else {
                        // A null id means the collection is full, answered with 507.
                        val id = designs.add(cells)
                        if (id != null) respond(out, 200, "text/plain", id.toString().toByteArray())
                        else respond(out, 507, "text/plain", byteArrayOf())
                    }
                }
            }
            "POST /designs/delete" -> {
                if (!pairing.isPaired(token)) respond(out, 401, "text/plain", byteArrayOf())
                else if (length !in 1..MAX_IDS) respond(out, 400, "text/plain", byteArrayOf())
                else {
                    val body = input.readNBytes(length).decodeToString()
                    // The return inside map leaves handle after the 400 reply, so nothing is
                    // removed if any piece fails to parse: "5,x" or a trailing comma as in "5,"
                    // deletes nothing, not even 5.
                    val ids = body.split(',').map { it.toLongOrNull() ?: return respond(out, 400, "text/plain", byteArrayOf()) }
                    ids.forEach { designs.remove(it) }
                    respond(out, 200, "text/plain", byteArrayOf())
                }
            }
            "POST /frame" -> {
                if (!pairing.isPaired(token)) respond(out, 401, "text/plain", byteArrayOf())
                else {
                val cells = if (length == FRAME_SIZE) input.readNBytes(FRAME_SIZE) else null
                if (cells == null || cells.size != FRAME_SIZE) {
                    respond(out, 400, "text/plain", "Expected $FRAME_SIZE bytes".toByteArray())
                } else {
                    // The frame swap, version bump and wake-up happen together under lock, so a
                    // woken poller always sees the frame that matches the new version.
                    val v = synchronized(lock) { current = cells; version++; lock.notifyAll(); version }
                    // Bytes are scaled from 0..255 to 0..4095 with integer division, for example
                    // 128 gives 128*4095/255 = 2055, and onFrame runs outside the lock.
                    onFrame(IntArray(FRAME_SIZE) { (cells[it].toInt() and 0xFF) * MAX_LED / 255 })
                    respond(out, 200, "text/plain", v.toString().toByteArray())
                }
                }
            }
            "GET /frame/next" -> {
                if (!pairing.isPaired(token)) respond(out, 401, "text/plain", byteArrayOf())
                else {
                // Only a v given as the first query parameter is read; a missing or unparsable v
                // gives -1, which never equals a version, so the reply comes at once.
                val seen = request.getOrNull(1).orEmpty().substringAfter("?v=", "").substringBefore('&').toLongOrNull() ?: -1L
                val body = synchronized(lock) {
                    val deadline = System.currentTimeMillis() + WAIT_MS
                    // lock.wait releases the lock while waiting, and the loop rechecks the version
                    // after spurious wake-ups; after 20 seconds the unchanged frame is returned
                    // anyway.
                    while (version == seen) {
                        val left = deadline - System.currentTimeMillis()
                        if (left <= 0) break
                        lock.wait(left)
                    }
                    // Reply layout is the version as 8 big-endian bytes followed by the 625 frame
                    // bytes.
                    ByteBuffer.allocate(8 + FRAME_SIZE).putLong(version).put(current).array()
                }
                respond(out, 200, "application/octet-stream", body)
                }
            }
            "GET /frame" -> {
                if (!pairing.isPaired(token)) respond(out, 401, "text/plain", byteArrayOf())
                else respond(out, 200, "application/octet-stream", synchronized(lock) { current })
            }
            else -> respond(out, 404, "text/plain", "Not found".toByteArray())
        }
    }

    /**
     * Each byte becomes one char; a missing line end before end of stream, or a line longer than
     * MAX_LINE, gives null, which handle treats as ending the request.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1 || line.length > MAX_LINE) return null
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            line.append(b.toChar())
        }
    }

    private fun respond(out: OutputStream, status: Int, type: String, body: ByteArray) {
        // Any status not listed here, in practice 404, gets the reason "Not Found".
        val reason = when (status) {
            200 -> "OK"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            409 -> "Conflict"
            423 -> "Locked"
            429 -> "Too Many Requests"
            507 -> "Insufficient Storage"
            else -> "Not Found"
        }
        // Connection: close tells the client that no second request will be read on this socket.
        out.write(("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: " +
            "${body.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body)
        out.flush()
    }

    companion object {
        /**
         * Longest time GET /frame/next holds a request open waiting for a newer frame.
         */
        const val WAIT_MS = 20_000L
        const val FRAME_SIZE = 625
        const val MAX_LED = 4095
        private const val MAX_LINE = 8192
        private const val MAX_PIN = 16
        private const val MAX_IDS = 20000
    }
}
