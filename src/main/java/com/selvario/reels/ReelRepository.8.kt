package com.selvario.reels

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

class ReelRepository(private val apiClient: HttpClient) : ReelApi {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

    override suspend fun getMyResults(before: String?): ApiResult<MyResults> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.get("v1/student/tests/my/analytics") {
                    parameter("limit", 30)
                    // A null before requests the first page.
                    before?.let { parameter("before", it) }
                }
                // An unparseable body becomes null, so error responses with non-JSON bodies still
                // yield a Failure with the default code and message.
                val body = runCatching {
                    json.decodeFromString<ReelEnvelope<MyResults>>(response.bodyAsText())
                }.getOrNull()
                val data = body?.data
                // A 2xx response without data is still treated as a Failure.
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        code = body?.code ?: "error",
                        message = body?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (exception: Exception) {
                // Cancellation is rethrown so the coroutine actually stops instead of being
                // reported as a network failure.
                if (exception is CancellationException) throw exception
                ApiResult.Failure("network", "No connection")
            }
        }

    companion object
}
