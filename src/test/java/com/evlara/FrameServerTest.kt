/*
 * Runs a FrameServer on 8080 with a fixed page, an unopened Pairing with no saved phones, Designs
 * in a temporary folder and a fixed address, then checks its error answers over Phone.http. Each
 * test starts a fresh server and stops it afterwards, so the port is free for the next one.
 */
package com.evlara

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FrameServerTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * No saved phones and a local token of 32 'a's; the save callback does nothing.
     */
    private val pairing = Pairing(emptySet(), "a".repeat(32), {})
    private lateinit var server: FrameServer

    @Before
    fun start() {
        server = FrameServer(8080, "page".toByteArray(), pairing, Designs(folder.root), { "192.0.2.7:8080" }, {})
        server.start()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun answersErrorsAndTheAddress() {
        val token = pairing.localToken
        for ((method, path) in listOf("POST" to "/frame", "GET" to "/frame", "GET" to "/frame/next", "GET" to "/designs", "POST" to "/designs")) {
            // A well-formed but unpaired token gets 401 on every guarded route.
            assertEquals(401, Phone.http(method, path, "b".repeat(32), ByteArray(625)).status)
        }
        // A frame must be exactly 625 bytes, and an empty id in a delete list is refused.
        assertEquals(400, Phone.http("POST", "/frame", token, ByteArray(624)).status)
        assertEquals(400, Phone.http("POST", "/designs", token, ByteArray(626)).status)
        assertEquals(400, Phone.http("POST", "/designs/delete", token, "1,,2".toByteArray()).status)
        assertEquals(404, Phone.http("GET", "/nothing", token).status)
        // /ip needs no token and returns what the address function gives.
        assertEquals("192.0.2.7:8080", Phone.http("GET", "/ip").text)
        // The right PIN from an unpaired token is still refused with 409 here; this Pairing is
        // never opened.
        assertEquals(409, Phone.http("POST", "/pair", "b".repeat(32), pairing.pin.toByteArray()).status)
    }
}
