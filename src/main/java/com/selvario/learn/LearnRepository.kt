/*
 * Fetches and posts the Learn feature's data over HTTP and turns each reply into an ApiResult.
 * Every overriding method follows the same path: it switches to the IO dispatcher, sends one
 * request, reads the body as text, decodes it as a LearnEnvelope around that method's payload
 * type, and returns Success only when the status is 2xx and the envelope holds data. Exceptions
 * thrown while sending become a "network" Failure, except cancellation, which is rethrown. The
 * only shared state is the read-only Json instance, and the methods need no call order.
 */
package com.selvario.learn

import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import api.ApiResult

/**
 * Ktor implementation of the Learn endpoints. Maps the response envelope and any
 * failure to ApiResult.
 */
class LearnRepository(private val httpClient: HttpClient) : LearnApi {

    // Two JsonBuilder flags switched on, one switched off.
    private val json = Json {
        // Response fields with no matching property are skipped, so fields the server adds later
        // do not turn a reply into a decode failure.
        ignoreUnknownKeys = true
        // Lenient mode lets the decoder accept input that strict JSON would reject, such as
        // unquoted string values.
        isLenient = true
        // With explicitNulls off, a missing key for a nullable property decodes as null. This
        // instance is only used for decoding here, because request bodies go through setBody.
        explicitNulls = false
    }

    /**
     * Calls the home endpoint with no parameters; the path is relative and carries no host.
     */
    override suspend fun getHome(): ApiResult<LearnHome> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.get("v1/app/learn/home")
            // Decoding is wrapped so that an unreadable or non-matching body yields a null
            // envelope rather than an exception, and the status check below still runs.
            val envelope = runCatching {
                val text = response.bodyAsText()
                json.decodeFromString(LearnEnvelope.serializer(LearnHome.serializer()), text)
            }.getOrNull()
            val data = envelope?.data
            // Both conditions must hold. A 200 whose body fails to decode gives Failure("error",
            // "Something went wrong", 200), while a 404 with
            // {"code":"not_found","message":"Missing"} gives Failure("not_found", "Missing", 404).
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(
                code = envelope?.code ?: "error",
                message = envelope?.message ?: "Something went wrong",
                status = response.status.value
            )
        } catch (e: Exception) {
            // Cancellation has to propagate so the caller's coroutine stops; without this check it
            // would be reported as a network failure.
            if (e is CancellationException) throw e
            // This branch has no HTTP status because no response was obtained, unlike the
            // envelope-based failures above.
            ApiResult.Failure(
                code = "network",
                message = "No connection"
            )
        }
    }

    /**
     * Requests chapters, optionally filtered to a set of courses.
     */
    override suspend fun getChapters(courseIds: List<String>): ApiResult<LearnChapters> =
        withContext(AppDispatchers.io()) {
            try {
                val response = httpClient.get("v1/app/learn/chapters") {
                    // An empty list sends no filter at all. ["a", "b"] is sent as courseIds=a,b in
                    // one comma-joined value, not as repeated parameters.
                    if (courseIds.isNotEmpty()) parameter("courseIds", courseIds.joinToString(","))
                }
                val envelope = runCatching {
                    val text = response.bodyAsText()
                    json.decodeFromString(LearnEnvelope.serializer(LearnChapters.serializer()), text)
                }.getOrNull()
                val data = envelope?.data
                if (response.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * Creates a test from the given body and returns the LearnMade payload.
     */
    override suspend fun makeTest(body: LearnMakeBody): ApiResult<LearnMade> =
        withContext(AppDispatchers.io()) {
            try {
                val response = httpClient.post("v1/app/learn/tests") {
                    // The JSON content type is set before setBody so the client's serialization of
                    // the body object produces JSON.
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                val envelope = runCatching {
                    val text = response.bodyAsText()
                    json.decodeFromString(LearnEnvelope.serializer(LearnMade.serializer()), text)
                }.getOrNull()
                val data = envelope?.data
                if (response.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * Loads one page of test history. A null before asks for the newest page, and a value from an
     * earlier page continues the list further back.
     */
    override suspend fun getHistory(before: String?): ApiResult<LearnHistory> =
        withContext(AppDispatchers.io()) {
            try {
                val response = httpClient.get("v1/app/learn/tests") {
                    if (before != null) parameter("before", before)
                    // The page size is fixed at 20 on every call, so callers cannot change it.
                    parameter("limit", 20)
                }
                val envelope = runCatching {
                    val text = response.bodyAsText()
                    json.decodeFromString(LearnEnvelope.serializer(LearnHistory.serializer()), text)
                }.getOrNull()
                val data = envelope?.data
                if (response.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * Starts a fresh attempt of an existing test and reuses the LearnMade payload type that
     * makeTest returns.
     */
    override suspend fun startAttempt(testId: String): ApiResult<LearnMade> =
        withContext(AppDispatchers.io()) {
            try {
                // The test id is placed directly into the path as given, and the POST sends no
                // body.
                val response = httpClient.post("v1/app/learn/tests/$testId/fresh")
                val envelope = runCatching {
                    val text = response.bodyAsText()
                    json.decodeFromString(LearnEnvelope.serializer(LearnMade.serializer()), text)
                }.getOrNull()
                val data = envelope?.data
                if (response.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * Fetches the daily item; apart from its path and payload type it works like getHome.
     */
    override suspend fun getDaily(): ApiResult<LearnDaily> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.get("v1/app/learn/daily")
            val envelope = runCatching {
                val text = response.bodyAsText()
                json.decodeFromString(LearnEnvelope.serializer(LearnDaily.serializer()), text)
            }.getOrNull()
            val data = envelope?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(
                code = envelope?.code ?: "error",
                message = envelope?.message ?: "Something went wrong",
                status = response.status.value
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    /**
     * Posts one answer to a daily question and returns the server's verdict as LearnAnswerResult.
     */
    override suspend fun submitAnswer(
        questionId: String,
        selected: List<String>,
        typed: String,
        timeSec: Int
    ): ApiResult<LearnAnswerResult> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.post("v1/app/learn/daily/answer") {
                contentType(ContentType.Application.Json)
                // The four arguments are packed into a LearnAnswerBody in this order, so both
                // multiple-choice selections and typed text go in every request, along with the
                // time taken in seconds.
                setBody(LearnAnswerBody(questionId, selected, typed, timeSec))
            }
            val envelope = runCatching {
                val text = response.bodyAsText()
                json.decodeFromString(LearnEnvelope.serializer(LearnAnswerResult.serializer()), text)
            }.getOrNull()
            val data = envelope?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(
                code = envelope?.code ?: "error",
                message = envelope?.message ?: "Something went wrong",
                status = response.status.value
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    /**
     * Fetches today's test with no parameters.
     */
    override suspend fun getTodayTest(): ApiResult<LearnTodayTest> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.get("v1/app/learn/today-test")
            val envelope = runCatching {
                val text = response.bodyAsText()
                json.decodeFromString(LearnEnvelope.serializer(LearnTodayTest.serializer()), text)
            }.getOrNull()
            val data = envelope?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(
                code = envelope?.code ?: "error",
                message = envelope?.message ?: "Something went wrong",
                status = response.status.value
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    /**
     * Fetches learning progress, either overall or for one course.
     */
    override suspend fun getProgress(courseId: String?): ApiResult<LearnProgress> =
        withContext(AppDispatchers.io()) {
            try {
                val response = httpClient.get("v1/app/learn/progress") {
                    // A null courseId leaves the parameter out entirely rather than sending an
                    // empty value.
                    if (courseId != null) parameter("courseId", courseId)
                }
                val envelope = runCatching {
                    val text = response.bodyAsText()
                    json.decodeFromString(LearnEnvelope.serializer(LearnProgress.serializer()), text)
                }.getOrNull()
                val data = envelope?.data
                if (response.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    companion object
}
