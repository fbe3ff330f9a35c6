package com.selvario.chat

interface FileStore {

    suspend fun writeBytes(path: String, bytes: ByteArray)

    suspend fun readBytes(path: String): ByteArray?

    suspend fun writeText(path: String, text: String)

    suspend fun readText(path: String): String

    suspend fun deleteFile(path: String)

    fun getLocalPath(logicalPath: String): String


    /**
     * If block throws, writeBytes is never called, so nothing is written.
     */
    suspend fun writeWithSink(relativePath: String, block: suspend (jh.k) -> Unit) {
        val bb = jh.a()
        block(bb)
        writeBytes(relativePath, jh.y.b(bb))
    }

    /**
     * Null when readBytes returns null.
     */
    suspend fun readFile(relativePath: String): jh.l? {
        val bytes = readBytes(relativePath) ?: return null
        val buffer = jh.a()
        buffer.a(bytes)
        return buffer
    }

    /**
     * Reads the whole file just to count its bytes. Null when readBytes returns null.
     */
    suspend fun getFileSize(relativePath: String): Long? {
        return readBytes(relativePath)?.size?.toLong()
    }

    suspend fun writeStreamAndMeasure(relativePath: String, sourcePath: hR.f): Long {
        val bytes = hR.j.a(sourcePath)
        writeBytes(relativePath, bytes)
        return bytes.size.toLong()
    }
}
