package com.selvario.chat

import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.io.RawSource
import kotlinx.io.buffered
import java.util.concurrent.CancellationException

/**
 * One upload PUT request: streams the body with an explicit Content-Length
 * and reports upload progress.
 */
internal class UploadRequest(
    private val mediaType: String,
    private val client: ChatApiClient,
    ticket: UploadTicket,
    private val length: Long,
    private val body: suspend () -> RawSource,
    private val onProgress: (Float) -> Unit,
) {
    private val url: String = ticket.uploadUrl

    /** Sends the request; true on any 2xx, false on any failure other than cancellation. */
    suspend fun execute(): Boolean = try {
        // A malformed media type throws here and is reported as false by the catch below.
        val contentType = ContentType.parse(mediaType)
        val response = client.http.preparePut(url) {
            // The source is opened only when the body is written, not when the request is built.
            setBody(UploadBody(contentType, length, this@UploadRequest.body))
            // Progress is scaled against the same length sent as Content-Length.
            onUpload(UploadProgressListener(length, onProgress))
        }.execute()
        response.status.isSuccess()
    } catch (e: Exception) {
        // Coroutine cancellation must propagate so the caller stops; only other exceptions become
        // a false result.
        if (e is CancellationException) throw e
        false
    }

    /** Copies the body source to the channel in 64 KB chunks. */
    private class UploadBody(
        override val contentType: ContentType,
        override val contentLength: Long,
        private val body: suspend () -> RawSource,
    ) : OutgoingContent.WriteChannelContent() {
        override suspend fun writeTo(channel: ByteWriteChannel) {
            // use closes the source even when a write to the channel fails or is cancelled.
            body().buffered().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.readAtMostTo(buf, 0, buf.size)
                    // End of source is signalled by -1.
                    if (n <= 0) break
                    channel.writeFully(buf, 0, n)
                }
            }
        }
    }

    /** Reports fractional upload progress; falls back to the known length when Content-Length is absent. */
    private class UploadProgressListener(
        private val length: Long,
        private val progress: (Float) -> Unit,
    ) : ProgressListener {
        override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
            val total = contentLength ?: length
            // A total of 0 or less skips reporting, avoiding division by zero; e.g. 32768 of
            // 131072 bytes reports 0.25.
            if (total > 0) progress(bytesSentTotal.toFloat() / total.toFloat())
        }
    }
}
