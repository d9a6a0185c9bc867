package com.evlara

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

class MdnsTest {
    private val ours = byteArrayOf(192.toByte(), 168.toByte(), 1, 20)
    private val host = Mdns.CANDIDATES.first()

    /**
     * A DNS query: six big-endian 16-bit header fields (id, flags 0, one question, no other
     * records), the name as length-prefixed labels ending in 0, then type 1 (A) and class 1 (IN).
     */
    private fun query(name: String, id: Int = 0): ByteArray = ByteArrayOutputStream().apply {
        for (n in listOf(id, 0, 1, 0, 0, 0)) { write(n shr 8); write(n) }
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        write(0)
        write(0); write(1); write(0); write(1)
    }.toByteArray()

    @Test
    fun answersQueriesForItsNameOnly() {
        val answer = Mdns.answer(query("GLYPH.local"), host, ours)!!
        // The address follows the 12-byte header, the 13-byte encoded name and 10 bytes of type,
        // class, TTL and data length.
        assertArrayEquals(ours, answer.copyOfRange(12 + 13 + 10, 12 + 13 + 14))
        assertNull(Mdns.answer(query("other.local"), host, ours))

        // A one-shot querier gets its id and question back.
        val legacy = Mdns.answer(query(host, id = 0x1234), host, ours, legacy = true)!!
        assertEquals(0x12, legacy[0].toInt())
        assertEquals(1, legacy[5].toInt())
    }

    @Test
    fun yieldsToAConflictingProbe() {
        val higher = byteArrayOf(192.toByte(), 168.toByte(), 1, 30)
        val lower = byteArrayOf(192.toByte(), 168.toByte(), 1, 10)
        // Probe ties are settled by address: a probe for the name from a higher address wins,
        // while a lower or equal address, or another name, doesn't conflict.
        assertTrue(Mdns.isProbe(Mdns.probe(host, higher)))
        assertFalse(Mdns.isProbe(query(host)))
        assertTrue(Mdns.conflicts(Mdns.probe(host, higher), host, ours))
        assertFalse(Mdns.conflicts(Mdns.probe(host, lower), host, ours))
        assertFalse(Mdns.conflicts(Mdns.probe(host, ours), host, ours))
        assertFalse(Mdns.conflicts(Mdns.probe("glyph-2.local", higher), host, ours))
        // Anyone answering for the name holds it already.
        assertTrue(Mdns.conflicts(Mdns.answer(query(host), host, lower)!!, host, ours))
    }
}
