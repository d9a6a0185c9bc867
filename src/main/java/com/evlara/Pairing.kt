package com.evlara

import java.security.SecureRandom

/**
 * Which phones may drive the glyphs.
 *
 * Trust is a device token, not an address. Tokens are kept through [save], and a phone pairs
 * either by the tablet scanning its code or by entering the pin while pairing is open.
 *
 * The clock is injected, so the lockout rules can be decided against a fake one.
 */
class Pairing(
    saved: Set<String>,
    val localToken: String,
    private val save: (Set<String>) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Saved entries that are not 32 lowercase hex characters are dropped on load, so a damaged
     * store cannot admit them.
     */
    private val tokens: MutableSet<String> = saved.filter(::isToken).toMutableSet()

    @Volatile
    var isOpen = false
        private set

    @Volatile
    var pin = newPin()
        private set

    /** Fires whenever a token is added or dropped, or the pin is replaced after a lockout. */
    @Volatile
    var onChange: (() -> Unit)? = null

    @Synchronized
    fun isPaired(token: String?) = token == localToken || token in tokens

    /** How many other devices may drive the glyphs — the tablet itself is not one of them. */
    val count: Int @Synchronized get() = tokens.size

    @Synchronized
    fun open() {
        pin = newPin()
        isOpen = true
    }

    fun close() {
        isOpen = false
    }

    /** Taken from the pairing screen itself, by scanning the phone's code. */
    fun scanned(qr: String) = qr.startsWith(QR_PREFIX) && add(qr.removePrefix(QR_PREFIX))

    enum class Pin { OK, WRONG, CLOSED, LOCKED, TAKEN }

    @Synchronized
    fun tryPin(token: String, code: String): Pin {
        // Order matters: a closed screen reports CLOSED even during a lockout, and a lockout
        // answers before TAKEN can reveal that a phone already owns the tablet.
        if (!isOpen) return Pin.CLOSED
        if (clock() < lockedUntil) return Pin.LOCKED
        if (isTaken(token)) return Pin.TAKEN

        // A right pin sent with a malformed token still counts as a failure.
        if (code == pin && add(token)) {
            failures = 0
            return Pin.OK
        }

        failures += 1
        // Five wrong tries in a row lock for 30 s, from t until t + 30000 ms, and replace the pin
        // so the guessed one is useless.
        if (failures >= MAX_FAILURES) {
            failures = 0
            lockedUntil = clock() + LOCK_MS
            pin = newPin()
            onChange?.invoke()
        }
        return Pin.WRONG
    }

    /** Forget one phone. */
    @Synchronized
    fun remove(token: String?) {
        if (token != null && tokens.remove(token)) {
            save(tokens.toSet())
            onChange?.invoke()
        }
    }

    /** Forget every phone. */
    @Synchronized
    fun revokeAll() {
        tokens.clear()
        save(emptySet())
        onChange?.invoke()
    }

    // One phone owns the tablet at a time: once any token is known, every other one is turned away.
    private fun isTaken(token: String) = tokens.isNotEmpty() && token !in tokens

    private var failures = 0
    private var lockedUntil = 0L

    @Synchronized
    private fun add(token: String): Boolean {
        // Re-adding a known token succeeds and still fires onChange, but does not save again.
        if (!isToken(token) || isTaken(token)) return false
        if (tokens.add(token)) save(tokens.toSet())
        onChange?.invoke()
        return true
    }

    companion object {
        const val QR_PREFIX = "glyph:"
        private const val MAX_FAILURES = 5
        const val LOCK_MS = 30_000L

        fun isToken(s: String?) = s != null && s.length == 32 && s.all { it in '0'..'9' || it in 'a'..'f' }

        fun newToken(): String {
            val b = ByteArray(16)
            random.nextBytes(b)
            return b.joinToString("") { "%02x".format(it) }
        }

        private fun newPin() = "%06d".format(random.nextInt(1_000_000))
        private val random = SecureRandom()
    }
}
