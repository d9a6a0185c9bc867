package com.evlara

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.Socket

/** A phone's side of the tests: HTTP to the frame server, and what the stand-in matrix shows. */
object Phone {
    class Answer(val status: Int, val body: ByteArray) {
        val text get() = body.decodeToString()
    }

    fun http(method: String, path: String, token: String? = null, body: ByteArray = byteArrayOf(), host: String = "127.0.0.1"): Answer =
        Socket(host, 8080).use { socket ->
            val head = "$method $path HTTP/1.1\r\nHost: $host\r\nContent-Length: ${body.size}\r\n" +
                (token?.let { "X-Token: $it\r\n" } ?: "") + "\r\n"
            socket.getOutputStream().apply { write(head.toByteArray() + body); flush() }
            val all = socket.getInputStream().readBytes()
            val split = (0 until all.size - 3).first { all[it] == '\r'.code.toByte() && all[it + 2] == '\r'.code.toByte() }
            Answer(all.decodeToString(0, 12).substring(9).toInt(), all.copyOfRange(split + 4, all.size))
        }

    private val printed = ByteArrayOutputStream()

    init {
        val out = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { out.write(b); synchronized(printed) { printed.write(b) } }
        }, true))
    }

    /** The picture that the stand-in matrix printed last, 25 rows of '.', '-', '+', '*', '#'. */
    fun matrix(): List<String> =
        synchronized(printed) { printed.toString() }.lines().filter { it.matches(Regex("[.\\-+*#]{25}")) }.takeLast(25)

    /** The picture the stand-in matrix prints for these 0..4095 levels. */
    fun picture(levels: IntArray): List<String> =
        levels.map { if (it == 0) '.' else "-+*#"[(it - 1) * 4 / 4095] }.chunked(25) { it.joinToString("") }
}
