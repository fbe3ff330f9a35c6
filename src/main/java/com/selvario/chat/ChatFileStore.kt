package com.selvario.chat

import kotlinx.coroutines.ab
import kotlinx.coroutines.withContext

internal class ChatFileStore : FileStore {
    private fun ensureRoot(): hR.f {
        val root = hR.j.a(hR.b.a(hR.a.a), "chat")
        if (!hR.h.d(root)) hR.h.b(root)
        return root
    }
    // Characters outside [A-Za-z0-9._-] become "_" so the name is a single safe file name
    private fun fileFor(name: String): hR.f {
        // "a/b c.txt" becomes "a_b_c.txt"; distinct names such as "a/b" and "a?b" both map to
        // "a_b" and share one file.
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The root step runs before every lookup, so each operation repeats it.
        return hR.j.a(ensureRoot(), safe)
    }
    override suspend fun writeText(name: String, text: String) { withContext(ab.d()) { hR.j.a(fileFor(name), text) } }
    override suspend fun readText(name: String): String? = withContext(ab.d()) { val f = fileFor(name); if (hR.h.d(f)) hR.j.b(f) else null }
    override suspend fun writeBytes(name: String, bytes: ByteArray) { withContext(ab.d()) { hR.j.a(fileFor(name), bytes) } }
    override suspend fun readBytes(name: String): ByteArray? = withContext(ab.d()) { val f = fileFor(name); if (hR.h.d(f)) hR.j.a(f) else null }
    override suspend fun deleteFile(name: String) { withContext(ab.d()) { val f = fileFor(name); if (hR.h.d(f)) hR.h.a(f, false) } }
    /**
     * Not suspending, so it runs on the caller's thread; any exception becomes null, the same
     * result as the guard failing.
     */
    override fun getLocalPath(name: String): String? = runCatching { val f = fileFor(name); if (hR.h.d(f)) hR.i.b(f) else null }.getOrNull()
    override suspend fun getFileSize(name: String): Long? = withContext(ab.d()) { val f = fileFor(name); if (hR.h.d(f)) hR.h.e(f) else null }
    // Copies source into the named file and returns the resulting size
    override suspend fun writeStreamAndMeasure(name: String, source: hR.f): Long = withContext(ab.d()) {
        val f = fileFor(name); hR.j.b(source, f); hR.h.e(f)
    }
    override suspend fun readFile(name: String): jh.l? = withContext(ab.d()) {
        val f = fileFor(name); if (hR.h.d(f)) hR.h.f(f) else null
    }
    override suspend fun writeWithSink(name: String, block: suspend (jh.k) -> Unit) {
        // The sink is closed after block returns or throws, including on cancellation.
        withContext(ab.d()) { hR.h.a(fileFor(name)).use { sink -> block(sink) } }
    }
}
