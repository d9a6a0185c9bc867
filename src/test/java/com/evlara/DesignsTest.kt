/*
 * Tests Designs on a fresh temporary folder. Listing is read through all(), whose records are
 * Designs.RECORD bytes each and start with the id as a long, which ids() collects in the order
 * given.
 */
package com.evlara

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.ByteBuffer

class DesignsTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy, so the folder rule has created its root before Designs opens it.
     */
    private val designs by lazy { Designs(folder.root) }
    private val cells = ByteArray(FrameServer.FRAME_SIZE)

    private fun ids(): List<Long> = ByteBuffer.wrap(designs.all()).let { all ->
        List(all.capacity() / Designs.RECORD) { all.getLong(it * Designs.RECORD) }
    }

    @Test
    fun idsOnlyGrowAndListNewestFirst() {
        // The first id is the clock, 100; a later add with an earlier clock still gets 101, one
        // above the last, and a file named 102.bin that is too short to be a design isn't listed.
        assertEquals(100L, designs.add(cells, now = 100))
        assertEquals(101L, designs.add(cells, now = 50))
        File(folder.root, "102.bin").writeBytes(ByteArray(3))
        assertEquals(listOf(101L, 100L), ids())
    }

    @Test
    fun fullAtAThousand() {
        // Fills ids 10 to MAX + 9; a further add returns null, and after removing 10 the next id
        // continues above the highest rather than reusing 10.
        repeat(Designs.MAX) { designs.add(cells, now = 10L + it) }
        assertNull(designs.add(cells))
        designs.remove(10)
        assertEquals(Designs.MAX + 10L, designs.add(cells, now = 10))
    }

    @Test
    fun examplesAreSeededOnlyOnce() {
        // Two zero frames seed ids 1 and 2; a removed example stays removed when the same examples
        // are seeded again.
        designs.seed(ByteArray(2 * FrameServer.FRAME_SIZE))
        assertEquals(listOf(2L, 1L), ids())
        designs.remove(1)
        designs.seed(ByteArray(2 * FrameServer.FRAME_SIZE))
        assertEquals(listOf(2L), ids())
        // A later build with a third example adds that one alone.
        designs.seed(ByteArray(3 * FrameServer.FRAME_SIZE))
        assertEquals(listOf(3L, 2L), ids())
    }
}
