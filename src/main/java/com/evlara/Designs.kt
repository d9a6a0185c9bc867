package com.evlara

import java.io.File
import java.nio.ByteBuffer

/**
 * Saved glyphs: each design is one file named by its id, built
 * as a whole and renamed into place. A crash simply leaves the previous file.
 */
class Designs(private val dir: File) {

    init { dir.mkdirs() }

    private fun ids(): List<Long> =
        (dir.list() ?: emptyArray()).filter { it.endsWith(EXT) }
            .mapNotNull { it.removeSuffix(EXT).toLongOrNull() }

    /** All designs as `id(8, big endian) + 625 LED values`, newest first. */
    @Synchronized
    fun all(): ByteArray {
        // Ids only grow, so sorting descending puts the newest design first.
        val order = ids().sortedDescending()
        val out = ByteBuffer.allocate(order.size * RECORD)
        for (id in order) {
            val cells = runCatching { File(dir, "$id.bin").readBytes() }.getOrNull()
            // Unreadable files or files of the wrong size are skipped, so fewer records than ids
            // may be written.
            if (cells == null || cells.size != FrameServer.FRAME_SIZE) continue
            out.putLong(id).put(cells)
        }
        // Trims to the records actually written: with 3 ids and one bad file, 2 × 633 = 1266
        // bytes.
        return out.array().copyOf(out.position())
    }

    /**
     * @return The new design's id, or null when the collection is full
     */
    @Synchronized
    fun add(cells: ByteArray, now: Long = System.currentTimeMillis()): Long? {
        require(cells.size == FrameServer.FRAME_SIZE)
        val existing = ids()
        if (existing.size >= MAX) return null
        // Ids only grow, even if the clock goes back, so an id is never reused.
        val id = maxOf(now, (existing.maxOrNull() ?: 0L) + 1)
        write(id, cells)
        return id
    }

    /**
     * Writes the starter examples once; the marker records how many were
     * added, so deleted examples don't come back.
     */
    @Synchronized
    fun seed(examples: ByteArray) {
        val marker = File(dir, SEEDED)
        // A marker whose text isn't a number counts as 6 examples done.
        val done = if (marker.exists()) marker.readText().trim().toIntOrNull() ?: 6 else 0
        val total = examples.size / FrameServer.FRAME_SIZE
        if (done >= total) return

        // Only as many examples as there is room for are written, but the marker still records the
        // total, so the skipped ones are never added later.
        val room = MAX - ids().size
        val end = minOf(total, done + room)
        for (i in done until end) {
            // Example i gets id i + 1, far below clock-based ids, so examples list after user
            // designs.
            write(i + 1L, examples.copyOfRange(i * FrameServer.FRAME_SIZE, (i + 1) * FrameServer.FRAME_SIZE))
        }
        marker.writeText(total.toString())
    }

    private fun write(id: Long, cells: ByteArray) {
        // A crash before the rename leaves only the .tmp file, which ids() ignores. A failed
        // rename throws.
        val tmp = File(dir, "$id.tmp")
        tmp.writeBytes(cells)
        check(tmp.renameTo(File(dir, "$id.bin")))
    }

    @Synchronized
    fun remove(id: Long) = File(dir, "$id.bin").delete()

    companion object {
        const val MAX = 1000
        const val RECORD = 8 + FrameServer.FRAME_SIZE
        private const val EXT = ".bin"
        private const val SEEDED = "examples-added"
    }
}
