/*
 * Tests Pairing alone, with a clock and a save callback owned by the test: now is read for lock
 * timing and saved records the last set of phones written. The Pairing is opened at construction,
 * so PIN tries are accepted unless a test closes it.
 */
package com.evlara

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest {
    private val phone = "0123456789abcdef0123456789abcdef"
    private var now = 1_000L
    private var saved = emptySet<String>()
    /**
     * "not a token" is stored but never counts as a paired phone, as the zero count later shows.
     */
    private val pairing = Pairing(setOf("not a token"), "a".repeat(32), { saved = it }, { now }).apply { open() }

    @Test
    fun closedScreenTakesNoPin() {
        pairing.close()
        assertEquals(Pairing.Pin.CLOSED, pairing.tryPin(phone, pairing.pin))
        assertEquals(0, pairing.count)
    }

    @Test
    fun fiveWrongTriesLockForThirtySecondsWithANewPin() {
        val first = pairing.pin
        val wrong = if (first == "000000") "111111" else "000000"
        // Five wrong tries replace the PIN and lock pairing; even the new PIN gets LOCKED until
        // the clock moves on by LOCK_MS, then pairs and is saved.
        repeat(5) { assertEquals(Pairing.Pin.WRONG, pairing.tryPin(phone, wrong)) }
        assertNotEquals(first, pairing.pin)
        assertEquals(Pairing.Pin.LOCKED, pairing.tryPin(phone, pairing.pin))
        now += Pairing.LOCK_MS
        assertEquals(Pairing.Pin.OK, pairing.tryPin(phone, pairing.pin))
        assertEquals(setOf(phone), saved)
    }

    @Test
    fun onePhoneAtATime() {
        assertTrue(pairing.scanned(Pairing.QR_PREFIX + phone))
        // While a phone is paired by scan, a different token is turned away as TAKEN; the paired
        // phone and the local token both count as paired.
        assertEquals(Pairing.Pin.TAKEN, pairing.tryPin("b".repeat(32), pairing.pin))
        assertEquals(Pairing.Pin.OK, pairing.tryPin(phone, pairing.pin))
        assertTrue(pairing.isPaired(phone) && pairing.isPaired(pairing.localToken))
        pairing.remove(phone)
        assertFalse(pairing.isPaired(phone))
        assertEquals(emptySet<String>(), saved)
    }

    @Test
    fun malformedTokensNeverPair() {
        assertEquals(0, pairing.count)
        // Tokens must be lowercase hex: the uppercase form gets WRONG even with the right PIN.
        assertEquals(Pairing.Pin.WRONG, pairing.tryPin(phone.uppercase(), pairing.pin))
        assertFalse(pairing.scanned(Pairing.QR_PREFIX + "xyz"))
        assertFalse(pairing.scanned(phone))
        assertEquals(0, pairing.count)
    }
}
