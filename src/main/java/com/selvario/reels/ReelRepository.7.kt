package com.selvario.reels

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

/** Reel and app-shell calls against the app API. */
class ReelRepository(private val httpClient: HttpClient) : ReelApi {
    /**
     * Unknown fields are ignored, so extra fields from the server do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    companion object

    override suspend fun submitAnswer(reelId: String, questionId: String, selected: List<String>, secs: Int): ApiResult<ReelAnswerResult> = withContext(
        AppDispatchers.io()) {
        try {
            val response = httpClient.post("v1/app/reels/answer") {
                contentType(ContentType.Application.Json)
                setBody(ReelAnswerBody(reelId, questionId, selected, secs))
            }
            // A body that is not a valid envelope decodes to null instead of throwing, so the
            // result is still a Failure carrying the HTTP status.
            val parsed = runCatching {
                json.decodeFromString(ReelEnvelope.serializer(ReelAnswerResult.serializer()), response.bodyAsText())
            }.getOrNull()
            val data = parsed?.data
            // A 2xx status with no data is treated as a Failure, never as Success.
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else ApiResult.Failure(parsed?.error ?: "error", parsed?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            // Cancellation must be rethrown so the coroutine actually stops; otherwise a cancelled
            // call would be reported as "No connection".
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * The signed-in app shell. Sends the list of home features this build
     * understands in the X-Home-Features header.
     */
    override suspend fun getAppShell(): ApiResult<AppShell> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.get("v1/app/shell") {
                header(
                    "X-Home-Features",
                    "search-bar,info-card,learn-practice,learn-daily,learn-today-test,audio-card,calendar-card,calendar-link"
                )
            }
            val parsed = runCatching {
                json.decodeFromString(ReelEnvelope.serializer(AppShell.serializer()), response.bodyAsText())
            }.getOrNull()
            val data = parsed?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else ApiResult.Failure(parsed?.error ?: "error", parsed?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            // Cancellation is rethrown here for the same reason as in submitAnswer.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

}
