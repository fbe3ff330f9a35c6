/*
 * Declares path-keyed file storage with four abstract byte and text operations. Its default
 * helpers for sinks, sources, sizes and picked files are all built on writeBytes and readBytes, so
 * each of them holds the whole file in memory.
 */
package com.selvario.chat

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.readBytes
import kotlinx.io.Buffer
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.io.readByteArray

interface FileStore {

    suspend fun writeBytes(path: String, bytes: ByteArray)

    suspend fun readBytes(path: String): ByteArray?

    suspend fun writeText(path: String, text: String)

    suspend fun readText(path: String): String?

    suspend fun deleteFile(path: String)

    fun getLocalPath(logicalPath: String): String?


    suspend fun writeWithSink(relativePath: String, block: suspend (RawSink) -> Unit) {
        // block writes into this in-memory buffer. Nothing reaches storage until block returns, so
        // a block that throws writes nothing.
        val buffer = Buffer()
        block(buffer)
        writeBytes(relativePath, buffer.readByteArray())
    }

    suspend fun readFile(relativePath: String): RawSource? {
        // A null from readBytes means no file, and this helper returns null without creating a
        // buffer.
        val bytes = readBytes(relativePath) ?: return null
        val buffer = Buffer()
        buffer.write(bytes)
        return buffer
    }

    suspend fun getFileSize(relativePath: String): Long? {
        // The whole file is read just to count its bytes.
        return readBytes(relativePath)?.size?.toLong()
    }

    suspend fun writeStreamAndMeasure(relativePath: String, source: PlatformFile): Long {
        // The picked file is read fully into memory before it is stored. Its array length is the
        // size this method returns.
        val bytes = source.readBytes()
        writeBytes(relativePath, bytes)
        return bytes.size.toLong()
    }
}
