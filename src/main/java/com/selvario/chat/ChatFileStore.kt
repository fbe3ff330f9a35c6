/*
 * Stores chat data as files in a "chat" folder under the app files directory, addressing each file
 * by a sanitized name. Every operation goes through fileFor, which creates that folder when it is
 * missing, so no setup call is needed first. Suspending operations switch to Dispatchers.IO, and
 * reads, size and path lookups return null when the file is absent.
 */
package com.selvario.chat

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.createDirectories
import io.github.vinceglb.filekit.delete
import io.github.vinceglb.filekit.exists
import io.github.vinceglb.filekit.filesDir
import io.github.vinceglb.filekit.readBytes
import io.github.vinceglb.filekit.readString
import io.github.vinceglb.filekit.sink
import io.github.vinceglb.filekit.size
import io.github.vinceglb.filekit.source
import io.github.vinceglb.filekit.write
import io.github.vinceglb.filekit.writeString
import kotlinx.coroutines.Dispatchers
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.coroutines.withContext

internal class ChatFileStore : FileStore {
    private fun ensureRoot(): PlatformFile {
        val root = PlatformFile(FileKit.filesDir, "chat")
        // Checked on every call, so the folder is recreated if it was removed between operations.
        if (!root.exists()) root.createDirectories()
        return root
    }
    // Characters outside [A-Za-z0-9._-] become "_" so the name is a single safe file name
    private fun fileFor(name: String): PlatformFile {
        // Distinct names can map to one file: "a b" and "a?b" both become "a_b".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return PlatformFile(ensureRoot(), safe)
    }
    override suspend fun writeText(name: String, text: String) { withContext(Dispatchers.IO) { fileFor(name).writeString(text) } }
    override suspend fun readText(name: String): String? = withContext(Dispatchers.IO) { val f = fileFor(name); if (f.exists()) f.readString() else null }
    override suspend fun writeBytes(name: String, bytes: ByteArray) { withContext(Dispatchers.IO) { fileFor(name).write(bytes) } }
    override suspend fun readBytes(name: String): ByteArray? = withContext(Dispatchers.IO) { val f = fileFor(name); if (f.exists()) f.readBytes() else null }
    /**
     * Deleting a name with no file does nothing.
     */
    override suspend fun deleteFile(name: String) { withContext(Dispatchers.IO) { val f = fileFor(name); if (f.exists()) f.delete(mustExist = false) } }
    /**
     * Not suspending, so this runs on the caller's thread, and runCatching turns any failure into
     * null.
     */
    override fun getLocalPath(name: String): String? = runCatching { val f = fileFor(name); if (f.exists()) f.absolutePath() else null }.getOrNull()
    override suspend fun getFileSize(name: String): Long? = withContext(Dispatchers.IO) { val f = fileFor(name); if (f.exists()) f.size() else null }
    // Copies source into the named file and returns the resulting size
    override suspend fun writeStreamAndMeasure(name: String, source: PlatformFile): Long = withContext(Dispatchers.IO) {
        // The size is read after the write finishes, so it reports the bytes stored.
        val f = fileFor(name); f.write(source); f.size()
    }
    override suspend fun readFile(name: String): RawSource? = withContext(Dispatchers.IO) {
        // The returned source is left open, so the caller must close it.
        val f = fileFor(name); if (f.exists()) f.source() else null
    }
    override suspend fun writeWithSink(name: String, block: suspend (RawSink) -> Unit) {
        // use closes the sink once block returns or throws.
        withContext(Dispatchers.IO) { fileFor(name).sink().use { sink -> block(sink) } }
    }
}
