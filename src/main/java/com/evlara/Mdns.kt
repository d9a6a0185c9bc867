package com.evlara

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import kotlin.concurrent.thread

/**
 * A minimal mDNS responder, so the app can be reached as `glyph.local` instead of a bare IP. It binds
 * one multicast channel per address family and claims the first candidate host name nobody else is using.
 */
class Mdns(private val ip: Inet4Address, nic: NetworkInterface, private val onClaimed: (String) -> Unit) {

    /** One channel per family: IPv4 always, IPv6 where available. */
    private val channel: DatagramChannel = open(StandardProtocolFamily.INET, "0.0.0.0", GROUP, nic)
    private val channel6: DatagramChannel? = runCatching {
        open(StandardProtocolFamily.INET6, "::", GROUP6, nic)
    }.onFailure { Log.w(TAG, "no IPv6", it) }.getOrNull()
    private val links = listOfNotNull(channel to GROUP, channel6?.let { it to GROUP6 })
    /**
     * Used only by claim on one thread; each listener allocates its own, since two run at once.
     */
    private val buffer = ByteBuffer.allocate(PACKET)

    fun start() {
        thread(isDaemon = true, name = "mdns") {
            try {
                val host = claim() ?: return@thread  // every candidate is taken: serve no name rather than a wrong one
                serve(host)
            } catch (_: IOException) {
            }
        }
    }

    fun stop() = links.forEach { it.first.close() }

    /** Probe for the first candidate nobody else already holds; null once every one is taken. */
    private fun claim(): String? {
        // Non-blocking, so receive returns null at once and both channels can be polled against
        // one deadline.
        links.forEach { it.first.configureBlocking(false) }
        for (candidate in CANDIDATES) {
            val question = probe(candidate, ip.address)
            var taken = false
            for (round in 0 until 3) {
                // As with the announcements, a channel that fails to send leaves the other probing.
                links.forEach { (c, group) -> runCatching { c.send(ByteBuffer.wrap(question), InetSocketAddress(group, PORT)) }.onFailure { e -> Log.w(TAG, "probe", e) } }
                // Three 250 ms rounds: a candidate is kept after about 750 ms without a conflict.
                val deadline = System.nanoTime() + 250_000_000
                while (!taken && System.nanoTime() < deadline) {
                    var idle = true
                    for ((c, _) in links) {
                        val from = receive(c) ?: continue
                        idle = false
                        if (from.address != ip && conflicts(packet(), candidate, ip.address)) taken = true
                    }
                    if (idle) Thread.sleep(10)  // no busy-spin while waiting for a reply
                }
                if (taken) break
            }
            if (!taken) return candidate
        }
        return null
    }

    private fun serve(host: String) {
        onClaimed(host)
        val announcement = reply(host, 0, A, ip.address, legacy = false)
        repeat(2) {
            // The second announcement goes one second after the first.
            if (it > 0) Thread.sleep(1000)
            links.forEach { (c, group) -> runCatching { c.send(ByteBuffer.wrap(announcement), InetSocketAddress(group, PORT)) }.onFailure { e -> Log.w(TAG, "announce", e) } }
        }
        // IPv6 on its own thread: the IPv4 loop below never returns, so it can't share one.
        channel6?.let { thread(isDaemon = true, name = "mdns6") { try { listen(it, GROUP6, host) } catch (_: IOException) { } } }
        listen(channel, GROUP, host)
    }

    /** Answer queries on one channel, sent out that channel's own family. */
    private fun listen(c: DatagramChannel, group: InetAddress, host: String) {
        val buf = ByteBuffer.allocate(PACKET)
        // claim left the channel non-blocking; listening waits instead.
        c.configureBlocking(true)
        while (true) {
            buf.clear()
            val from = c.receive(buf) as InetSocketAddress? ?: continue
            // Skip packets whose sender is of the other address family.
            if (from.address is Inet6Address != group is Inet6Address) continue
            val query = buf.array().copyOf(buf.position())
            // A source port other than 5353 marks a one-shot querier, which needs its id and
            // question echoed.
            val legacy = from.port != PORT
            val response = answer(query, host, ip.address, legacy) ?: continue
            // Probes are answered by multicast; everything else goes back to the sender.
            val dest = if (!legacy && isProbe(query)) InetSocketAddress(group, PORT) else from
            runCatching { c.send(ByteBuffer.wrap(response), dest) }.onFailure { Log.w(TAG, "reply to $dest", it) }
        }
    }

    private fun receive(c: DatagramChannel): InetSocketAddress? { buffer.clear(); return c.receive(buffer) as InetSocketAddress? }
    private fun packet(): ByteArray = buffer.array().copyOf(buffer.position())

    companion object {
        private const val TAG = "Mdns"
        private const val PORT = 5353
        private const val A = 1; private const val AAAA = 28; private const val ANY = 255; private const val NSEC = 47
        private const val IN = 1
        private const val PACKET = 9000

        // Probed in order; a candidate is abandoned on conflict.
        val CANDIDATES = listOf("glyph.local") + (2..9).map { "glyph-$it.local" }
        private val GROUP: InetAddress = InetAddress.getByName("224.0.0.251")
        private val GROUP6: InetAddress = InetAddress.getByName("ff02::fb")

        private fun open(family: StandardProtocolFamily, any: String, group: InetAddress, nic: NetworkInterface): DatagramChannel =
            DatagramChannel.open(family).apply {
                // A channel that fails to bind or join is closed before the error goes on.
                runCatching {
                    // Must precede bind so other mDNS sockets on the device can share port 5353.
                    setOption(StandardSocketOptions.SO_REUSEADDR, true)
                    bind(InetSocketAddress(InetAddress.getByName(any), PORT))
                    setOption(StandardSocketOptions.IP_MULTICAST_IF, nic)  // send multicast out of this NIC
                    setOption(StandardSocketOptions.IP_MULTICAST_TTL, 255)  // mDNS uses TTL 255
                    join(group, nic)
                }.onFailure { close() }.getOrThrow()
            }

        /** An A record plus an NSEC; a legacy reply also echoes the id and question and uses a short TTL. */
        private fun reply(host: String, id: Int, asked: Int, ip: ByteArray, legacy: Boolean): ByteArray {
            val nameBytes = encode(host)
            val out = ByteArrayOutputStream()
            // Header: id (echoed only for legacy), flags 0x8400 (response, authoritative), one
            // question only when legacy, one answer, no authority, one additional (the NSEC).
            out.put16(if (legacy) id else 0); out.put16(0x8400); out.put16(if (legacy) 1 else 0); out.put16(1); out.put16(0); out.put16(1)
            if (legacy) { out.write(nameBytes); out.put16(asked); out.put16(IN) }  // a legacy reply echoes its question
            // 0x8001 is IN with the cache-flush bit, for multicast only; legacy gets plain IN and
            // a 10 s TTL. The TTL goes out as two 16-bit halves, 0 then 120, forming a 32-bit 120.
            fun record(type: Int, rdata: ByteArray) = out.run { write(nameBytes); put16(type); put16(if (legacy) IN else 0x8001); put16(0); put16(if (legacy) 10 else 120); put16(rdata.size); write(rdata) }
            record(A, ip)
            // NSEC states that A is the only type this name has, so no AAAA exists.
            record(NSEC, nameBytes + byteArrayOf(0x00, 0x01, 0x40))  // window 0, one bitmap byte: type 1 (A) only
            return out.toByteArray()
        }

        /** A probe: a query for the name that carries the proposed A record in its authority section. */
        fun probe(host: String, ip: ByteArray): ByteArray {
            val nameBytes = encode(host)
            return ByteArrayOutputStream().run {
                for (n in listOf(0, 0, 1, 0, 1, 0)) put16(n)  // no id; no flags; QDCOUNT 1; no answers; NSCOUNT 1; nothing after
                write(nameBytes); put16(ANY); put16(IN)
                // The proposed record carries class IN without cache-flush and a 120 s TTL; ours
                // is the only authority record.
                write(nameBytes); put16(A); put16(IN); put16(0); put16(120); put16(ip.size); write(ip)
                toByteArray()
            }
        }

        /** Does this packet speak for `host`, or claim its own IPv4 lexicographically higher? */
        fun conflicts(packet: ByteArray, host: String, ip: ByteArray): Boolean {
            if (packet.size < 12) return false
            val response = (packet.u16(2) and 0x8000) != 0
            val answers = packet.u16(6); val authority = packet.u16(8)
            var at = 12
            // Each question is a name followed by 2 bytes of type and 2 of class.
            repeat(packet.u16(4)) { val n = packet.readName(at) ?: return false; at = n.second + 4 }
            // Section indexes run through answers, then authority, then additional, so authority
            // is [answers, answers + authority).
            repeat(answers + authority + packet.u16(10)) { section ->
                val n = packet.readName(at) ?: return false
                // 10 bytes follow the name: type, class, a 4-byte TTL and rdlength.
                if (n.second + 10 > packet.size) return false
                val type = packet.u16(n.second); val rdlen = packet.u16(n.second + 8); val rdata = n.second + 10
                if (rdata + rdlen > packet.size) return false
                when {
                    // Any response holding a record for the name, from anyone.
                    n.first.equals(host, true) && response -> return true
                    // Among probes — authority section — the numerically greater address keeps the name.
                    n.first.equals(host, true) && section >= answers && section < answers + authority && type == A && rdlen == ip.size && packet.greater(rdata, ip) -> return true
                }
                at = rdata + rdlen
            }
            return false
        }

        /** Unsigned bytewise comparison of the bytes at `at` against `other`. */
        private fun ByteArray.greater(at: Int, other: ByteArray): Boolean {
            for (k in other.indices) {
                val d = (get(at + k).toInt() and 0xff) - (other[k].toInt() and 0xff)
                if (d != 0) return d > 0
            }
            // Equal addresses are no conflict, so our own probe looped back, even over IPv6, never
            // counts against us.
            return false
        }

        fun answer(query: ByteArray, host: String, ip: ByteArray, legacy: Boolean = false): ByteArray? {
            // Mask 0xF800 covers the response bit and the opcode; only standard queries are
            // answered.
            if (query.size < 12 || (query.u16(2) and 0xF800) != 0) return null
            var at = 12
            repeat(query.u16(4)) {
                val n = query.readName(at) ?: return null
                if (n.second + 4 > query.size) return null
                // The top bit is the unicast-response request, not part of the class.
                val type = query.u16(n.second); val klass = query.u16(n.second + 2) and 0x7FFF
                // Only the first matching question is answered; an AAAA or ANY query still gets A
                // plus the NSEC.
                if (n.first.equals(host, true) && type in setOf(A, AAAA, ANY) && klass in setOf(IN, ANY))
                    return reply(host, query.u16(0), type, ip, legacy)
                at = n.second + 4
            }
            return null
        }

        /** A probe's authority section is what makes it a probe, and what we must answer as multicast. */
        fun isProbe(query: ByteArray) =
            query.size >= 12 && (query.u16(2) and 0x8000) == 0 && query.u16(8) > 0

        private fun encode(host: String): ByteArray = ByteArrayOutputStream().run {
            // Each label is prefixed by its length byte: "glyph.local" becomes 5 glyph 5 local 0,
            // 13 bytes.
            host.split('.').forEach { write(it.length); write(it.toByteArray()) }
            write(0)
            toByteArray()
        }

        private fun ByteArrayOutputStream.put16(n: Int) { write(n shr 8); write(n) }

        /** Returns the name and the offset just past where it sits in place; follows at most 8 pointers, more means a loop or a malformed packet. */
        private fun ByteArray.readName(start: Int): Pair<String, Int>? {
            val name = StringBuilder(); var at = start; var end = -1; var jumps = 0
            while (at < size) {
                val len = get(at).toInt() and 0xFF
                when {
                    // After a pointer, the name's in-place end is the 2 bytes of the first
                    // pointer, not where the chase stopped.
                    len == 0 -> return name.toString() to (if (end < 0) at + 1 else end)
                    len and 0xC0 == 0xC0 -> {
                        if (at + 1 >= size || ++jumps > 8) return null
                        if (end < 0) end = at + 2
                        // A pointer is a 14-bit offset from the packet start.
                        at = ((len and 0x3F) shl 8) or (get(at + 1).toInt() and 0xFF)
                    }
                    // Lengths 64–191 are reserved label types and are rejected here.
                    len > 63 || at + 1 + len > size -> return null
                    else -> {
                        if (name.isNotEmpty()) name.append('.')
                        // ISO-8859-1 maps each byte to one char, so no byte is lost or merged.
                        name.append(String(this, at + 1, len, Charsets.ISO_8859_1))
                        at += len + 1
                    }
                }
            }
            return null
        }

        // Big-endian, as on the wire.
        private fun ByteArray.u16(at: Int) = ((get(at).toInt() and 0xFF) shl 8) or (get(at + 1).toInt() and 0xFF)
    }
}
