/*
 * Holds a fixed-size circular byte queue shared between threads. write appends as many bytes as
 * fit, and read removes up to a requested count, both under one lock. A buffer of capacity n holds
 * at most n - 1 bytes.
 */
package com.evbebex.byteme

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

class RingBuffer(capacity: Int) {
    private val buffer = ByteArray(capacity)
    /**
     * Both indices range from 0 to capacity inclusive. After a copy that ends exactly at the
     * array's end they equal capacity, and the next copy's first chunk is then zero bytes.
     */
    private var writeIndex = 0
    private var readIndex = 0
    private val lock = ReentrantLock()
    private val capacity = capacity
    
    fun getAvailableData(): Int {
        lock.withLock {
            return calculateAvailableData()
        }
    }
    
    private fun calculateAvailableData(): Int {
        return if (writeIndex >= readIndex) {
            writeIndex - readIndex
        } else {
            // Wrapped case, e.g. capacity 8, readIndex 6, writeIndex 2: 8 - 6 + 2 = 4 bytes.
            capacity - readIndex + writeIndex
        }
    }
    
    fun write(data: ByteArray): Int {
        lock.withLock {
            // One slot stays empty so a full buffer can be told apart from an empty one
            val available = capacity - calculateAvailableData() - 1
            val writeSize = min(data.size, available)
            
            // Bytes beyond the returned count are dropped, not queued.
            if (writeSize == 0) return 0
            
            if (writeIndex + writeSize <= capacity) {
                System.arraycopy(data, 0, buffer, writeIndex, writeSize)
                writeIndex += writeSize
            } else {
                // E.g. capacity 8, writeIndex 6, 3 bytes: 2 go to slots 6-7, 1 goes to slot 0, and
                // writeIndex becomes 1.
                val firstChunk = capacity - writeIndex
                System.arraycopy(data, 0, buffer, writeIndex, firstChunk)
                System.arraycopy(data, firstChunk, buffer, 0, writeSize - firstChunk)
                writeIndex = writeSize - firstChunk
            }
            
            return writeSize
        }
    }
    
    fun read(maxLength: Int): ByteArray {
        lock.withLock {
            val available = calculateAvailableData()
            val readSize = min(maxLength, available)
            
            if (readSize == 0) return ByteArray(0)
            
            val result = ByteArray(readSize)
            
            if (readIndex + readSize <= capacity) {
                System.arraycopy(buffer, readIndex, result, 0, readSize)
                readIndex += readSize
            } else {
                val firstChunk = capacity - readIndex
                System.arraycopy(buffer, readIndex, result, 0, firstChunk)
                System.arraycopy(buffer, 0, result, firstChunk, readSize - firstChunk)
                readIndex = readSize - firstChunk
            }
            
            return result
        }
    }
    
    fun clear() {
        lock.withLock {
            // Discards buffered bytes without zeroing the array.
            writeIndex = 0
            readIndex = 0
        }
    }
}
