/*
 * Two JSON posts go through apiCall and decode the whole reply body into their response types,
 * while downloadFile fetches bytes by URL on the IO dispatcher. downloadFile returns no ApiResult:
 * a non-2xx status throws, and so does a network error, so its callers must catch.
 */
package search2

import api.ApiResult
import com.selvario.models.NoteAccessResponse
import com.selvario.models.NoteRequest
import com.selvario.models.PublicNoteDownloadRequest
import com.selvario.models.PublicNoteDownloadRes
import dispatch.AppDispatchers
import errors.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

/** PDF notes: access for this device, the public download link, and the file itself. */
class NoteRepository(
    private val client: HttpClient,
    private val errorMapper: ErrorMapper,
) {
    suspend fun getNoteAccess(request: NoteRequest): ApiResult<NoteAccessResponse?> =
        errorMapper.apiCall({
            client.post("v1/app/notes/access") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }) { it.body<NoteAccessResponse>() }

    suspend fun getPublicNoteDownload(id: String): ApiResult<PublicNoteDownloadRes?> =
        errorMapper.apiCall({
            client.post("v1/app/notes/public-download") {
                contentType(ContentType.Application.Json)
                setBody(PublicNoteDownloadRequest(id))
            }
        }) { it.body<PublicNoteDownloadRes>() }

    /** The file's bytes, reporting the share received (0..1) as it comes; throws when it can't be had. */
    suspend fun downloadFile(url: String, onProgress: (Float) -> Unit): ByteArray = withContext(AppDispatchers.io()) {
        val response = client.get(url) {
            // Progress is reported only when the server gives a positive total length; 512 of 2048
            // bytes reports 0.25, and a reply without a length reports nothing.
            onDownload { received, total -> if (total != null && total > 0) onProgress(received.toFloat() / total) }
        }
        // error() throws IllegalStateException carrying the status, such as "Download failed:
        // 404", before any body is read.
        if (!response.status.isSuccess()) error("Download failed: ${response.status.value}")
        response.bodyAsBytes()
    }
}
