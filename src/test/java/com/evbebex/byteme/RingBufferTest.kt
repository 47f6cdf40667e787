/*
 * Checks that an 8-byte RingBuffer holds at most 7 bytes, returns how many bytes it accepted, and
 * reads in write order across the wrap.
 */
package com.evbebex.byteme

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RingBufferTest {
    @Test
    fun holdsCapacityLessOneAndWrapsInOrder() {
        val buffer = RingBuffer(8)
        assertEquals(7, buffer.write(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)))
        assertEquals(0, buffer.write(byteArrayOf(9)))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), buffer.read(5))

        // After reading 5 of the 7 bytes, 2 remain, so only 5 of these 6 fit and 15 is dropped.
        assertEquals(5, buffer.write(byteArrayOf(10, 11, 12, 13, 14, 15)))
        assertEquals(7, buffer.getAvailableData())
        assertArrayEquals(byteArrayOf(6, 7, 10, 11, 12, 13, 14), buffer.read(100))
        assertEquals(0, buffer.read(1).size)
    }
}
