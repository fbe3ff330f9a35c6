package com.selvario.reels

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import api.ApiResult

class ReelRepository(private val httpClient: HttpClient) : ReelApi {

    companion object

    private val json = Json { configureJson(this) }

    override suspend fun getSwitches(): ApiResult<ReelSwitches> = withContext(AppDispatchers.io()) {
        try {
            val res = httpClient.get("v1/app/reels/config")
            // Reading or decoding the body may fail; the status code is still reported then.
            val envelope = runCatching {
                json.decodeFromString<ReelEnvelope<ReelSwitches>>(res.bodyAsText())
            }.getOrNull()
            // A 2xx reply whose envelope has null data, or whose body would not decode, still
            // becomes a Failure carrying that status code.
            if (res.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    envelope?.error ?: "error",
                    envelope?.message ?: "Something went wrong",
                    res.status.value,
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine stops; otherwise it would be
            // caught below and reported as a "network" failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // Any other exception, including one thrown by the request itself, gives a failure
            // with no status code.
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun getFeed(
        cursor: String?,
        limit: Int,
        start: String?,
        again: Boolean,
    ): ApiResult<ReelFeed> = withContext(AppDispatchers.io()) {
        try {
            val res = httpClient.get("v1/app/reels/feed") {
                parameter("limit", limit)
                // Null cursor or start is left out rather than sent empty.
                if (cursor != null) parameter("cursor", cursor)
                if (start != null) parameter("start", start)
                // The flag goes out as 1 only when true; false omits the parameter entirely.
                if (again) parameter("again", 1)
            }
            // Reading or decoding the body may fail; the status code is still reported then.
            val envelope = runCatching {
                json.decodeFromString<ReelEnvelope<ReelFeed>>(res.bodyAsText())
            }.getOrNull()
            if (res.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    envelope?.error ?: "error",
                    envelope?.message ?: "Something went wrong",
                    res.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }
}
