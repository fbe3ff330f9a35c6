package com.selvario.attendance

import api.ApiResult

import dispatch.backgroundDispatcher

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AttendanceApi(private val apiClient: HttpClient) : AttendanceRepository {

    /**
     * Unknown response fields are ignored; without this, any extra field would fail decoding and
     * turn a good response into a failure.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    override suspend fun fetchClassList(day: String?): ApiResult<ClassList> = withContext(backgroundDispatcher()) {
        try {
            val resp = apiClient.get {
                url("v1/app/attendance/class/teach/sessions")
                // A null day leaves the parameter out of the query entirely.
                if (day != null) parameter("day", day)
                parameter("limit", 100)
            }
            // A body that can't be read or parsed leaves no envelope, so the status-based error applies
            val env = runCatching { json.decodeFromString(AttEnvelope.serializer(ClassList.serializer()), resp.bodyAsText()) }.getOrNull()
            val data = env?.data
            // A 2xx response without data still counts as a failure, carrying that status code.
            if (resp.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", resp.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun fetchClassSession(sessionId: String): ApiResult<ClassSession> = withContext(backgroundDispatcher()) {
        try {
            val resp = apiClient.get {
                url("v1/app/attendance/class/teach/sessions/$sessionId")
            }
            // A body that can't be read or parsed leaves no envelope, so the status-based error applies
            val env = runCatching { json.decodeFromString(AttEnvelope.serializer(ClassSession.serializer()), resp.bodyAsText()) }.getOrNull()
            val data = env?.data
            if (resp.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", resp.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }

    companion object
}
