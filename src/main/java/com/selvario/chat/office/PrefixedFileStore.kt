/*
 * Maps paths onto a shared FileStore under a name prefix, so these files sit beside the delegate's
 * own files under distinct names. Each overridden method runs its path through addPrefix and
 * forwards it to the delegate, and the class holds no state beyond the delegate and the prefix.
 */
package com.selvario.chat.office

import com.selvario.chat.FileStore
import io.github.vinceglb.filekit.PlatformFile
import kotlinx.io.RawSource
import kotlinx.io.RawSink

/**
 * Wraps [delegate] so that every `path` passed to a FileStore method is
 * prefixed with [prefix] (default `"office-"`) if it doesn't already start
 * with it. All other members delegate verbatim.
 */
class PrefixedFileStore(
    private val delegate: FileStore,
    private val prefix: String = "office-",
) : FileStore {
    /**
     * With the default prefix, "notes.txt" becomes "office-notes.txt", while "office-notes.txt"
     * stays as it is, so passing an already prefixed path never doubles the prefix. An empty
     * prefix leaves every path unchanged.
     */
    private fun addPrefix(path: String) =
        if (path.startsWith(prefix)) path else "$prefix$path"

    override suspend fun writeText(path: String, text: String) {
        delegate.writeText(addPrefix(path), text)
    }

    override suspend fun readText(path: String) = delegate.readText(addPrefix(path))

    override suspend fun writeBytes(path: String, bytes: ByteArray) {
        delegate.writeBytes(addPrefix(path), bytes)
    }

    override suspend fun readBytes(path: String) = delegate.readBytes(addPrefix(path))

    override suspend fun deleteFile(path: String) {
        delegate.deleteFile(addPrefix(path))
    }

    override fun getLocalPath(path: String) = delegate.getLocalPath(addPrefix(path))

    override suspend fun writeStreamAndMeasure(path: String, source: PlatformFile): Long =
        delegate.writeStreamAndMeasure(addPrefix(path), source)

    override suspend fun getFileSize(path: String) = delegate.getFileSize(addPrefix(path))

    override suspend fun readFile(path: String): RawSource? =
        delegate.readFile(addPrefix(path))

    /**
     * Only the path is rewritten; the block gets whatever sink the delegate opens for the prefixed
     * file.
     */
    override suspend fun writeWithSink(
        path: String,
        block: suspend (RawSink) -> Unit,
    ) {
        delegate.writeWithSink(addPrefix(path), block)
    }
}
