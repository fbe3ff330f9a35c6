/*
 * Each invoke writes the whole payload into a new Buffer and returns it as a RawSource.
 */
package com.selvario.chat

import kotlinx.io.Buffer
import kotlinx.io.RawSource

internal class ByteArraySource(private val payload: ByteArray) {
    suspend operator fun invoke(): RawSource {
        val buffer = Buffer()
        buffer.write(payload)
        return buffer
    }
}
