package com.selvario.chat

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.io.Buffer
import kotlinx.io.RawSink

/**
 * Streams a response body into [output] in 64 KB chunks.
 * [onProgress] receives fractional download progress. Returns false on a non-2xx
 * response (nothing has been written in that case).
 */
internal class CopyBodyToSink(
    private val output: RawSink,
    private val onProgress: (Float) -> Unit,
) {
    suspend fun copyBody(response: HttpResponse): Boolean {
        if (!response.status.isSuccess()) return false
        // A missing or unparsable Content-Length yields 0, which turns off progress reports below.
        val length = response.headers["Content-Length"]?.toLongOrNull() ?: 0L
        val input = response.bodyAsChannel()
        val buf = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            val n = input.readAvailable(buf, 0, buf.size)
            // An empty read ends the copy only once the channel is closed for read; otherwise
            // reading continues.
            if (n <= 0) {
                if (input.isClosedForRead) break
                continue
            }
            val chunk = Buffer()
            chunk.write(buf, 0, n)
            output.write(chunk, n.toLong())
            copied += n
            // e.g. 65536 of 262144 bytes reports 0.25.
            if (length > 0) onProgress(copied.toFloat() / length.toFloat())
        }
        // Flush before returning true so buffered bytes reach the sink.
        output.flush()
        return true
    }
}
