/*
 * Implements AttendanceApi over a Ktor HttpClient, with one suspend method per attendance
 * endpoint: status, classes taken and taught, roll and marks, correction requests, and leave. Each
 * call switches to the IO dispatcher, sends one request, reads the body as text, decodes it into
 * an AttEnvelope of the expected type with the class's lenient Json, and maps the result to
 * ApiResult. A call succeeds only when the HTTP status is 2xx and the envelope carries data.
 * Otherwise the Failure takes the envelope's code and message, or fixed fallbacks, plus the
 * status. An exception while sending becomes a "network" Failure with no status, and cancellation
 * is rethrown. The only state is the injected client and the Json instance, so the methods do not
 * depend on each other and may be called in any order.
 */
package com.selvario.attendance

import dispatch.AppDispatchers
import dispatch.ioDispatcher
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import api.ApiResult

/**
 * Nothing in this class is reassigned after construction, and each method builds its own request
 * and local envelope, so calls share no mutable state.
 */
class AttendanceRepository(
    private val apiClient: HttpClient,
) : AttendanceApi {

    /**
     * Only three endpoint paths are named here; every other path is written inline in its method,
     * so renaming a route means editing each use.
     */
    companion object {
        private const val ME_PATH = "v1/app/attendance/me"
        private const val MONTH_PATH = "v1/app/attendance/month"
        /**
         * Only decideAttRequest and cancelAttRequest build on this constant; fetchAttRequests and
         * submitCorrection spell the same path out inline.
         */
        private const val REQUESTS = "v1/app/attendance/requests"
    }

    /**
     * Built once per repository and used only to decode response bodies; request bodies go through
     * setBody and never pass through this instance.
     */
    private val json = Json { configureJson() }

    private fun JsonBuilder.configureJson() {
        // Fields the server adds beyond the model classes are skipped instead of making decoding
        // throw, which would turn a good response into a Failure.
        ignoreUnknownKeys = true
        // A null for a non-nullable property that has a default, or an unknown enum value, decodes
        // as that default instead of failing the whole envelope.
        coerceInputValues = true
        // Lenient mode also accepts loosely formed JSON, such as unquoted keys or string values,
        // so minor server formatting issues still decode.
        isLenient = true
        // With explicitNulls off, a nullable property missing from the JSON decodes as null, so an
        // envelope without data parses and then fails the data check.
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * Marks the request as JSON before handing over the object; how the object becomes bytes
     * depends on how apiClient was set up. Every POST that sends a payload uses this helper.
     */
    private fun HttpRequestBuilder.setJsonBody(body: Any?) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Uses takeIf/let where the other methods use if/else, but the rule is the same: success needs
     * both a 2xx status and non-null data.
     */
    override suspend fun fetchAttendanceStatus(): ApiResult<AttStatus> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.get("v1/app/attendance/status")
            // Reading the body and decoding it share one runCatching, so an unreadable body and
            // invalid JSON both leave env null and fall through to the generic Failure.
            val env = runCatching {
                json.decodeFromString(AttEnvelope.serializer(AttStatus.serializer()), response.bodyAsText())
            }.getOrNull()
            // Data on a non-2xx response is discarded. For example, a 404 whose envelope still has
            // data and code "gone" yields Failure("gone", its message or the fallback, 404).
            env?.data?.takeIf { response.status.isSuccess() && it != null }
                ?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            // Rethrowing lets coroutine cancellation propagate; if this branch were missing, a
            // cancelled caller would get a network Failure and the cancellation would be
            // swallowed.
            if (e is CancellationException) throw e
            // Body reading and decoding sit inside runCatching, so only the request itself can
            // reach this catch; no response exists, and no status is passed.
            ApiResult.Failure("network", "No connection")
        }
    }

    // ─── Classes ──────────────────────────────────────────────────────────────

    override suspend fun fetchMyClasses(from: String?, to: String?): ApiResult<MyClasses> =
        withContext(AppDispatchers.io()) {
            try {
                // from and to are each added as query parameters only when non-null, so either
                // bound can be given alone.
                val response = apiClient.get {
                    url("v1/app/attendance/class/mine")
                    from?.let { parameter("from", it) }
                    to?.let { parameter("to", it) }
                }
                val envelope = runCatching {
                    json.decodeFromString(
                        AttEnvelope.serializer(MyClasses.serializer()),
                        response.bodyAsText(),
                    )
                }.getOrNull()
                // A 200 with body {"code":"empty","data":null} gives Failure("empty", "Something
                // went wrong", 200), so callers cannot treat every 2xx as success.
                if (response.status.isSuccess() && envelope?.data != null) {
                    ApiResult.Success(envelope.data)
                } else {
                    ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure("network", "No connection")
            }
        }

    /**
     * Posts the code wrapped in CodeBody and returns the server's CodeAnswer. A rejected code with
     * a non-2xx status arrives as a Failure carrying the server's code and message.
     */
    override suspend fun submitClassCode(code: String): ApiResult<CodeAnswer> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.post {
                    url("v1/app/attendance/class/code")
                    // The body object is CodeBody, not the raw string, so the server receives the
                    // code under a named JSON field.
                    setJsonBody(CodeBody(code = code))
                }
                val envelope = runCatching {
                    json.decodeFromString(
                        AttEnvelope.serializer(CodeAnswer.serializer()),
                        response.bodyAsText(),
                    )
                }.getOrNull()
                if (response.status.isSuccess() && envelope?.data != null) {
                    ApiResult.Success(envelope.data)
                } else {
                    ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure("network", "No connection")
            }
        }

    /**
     * Always sends limit 100 and no page parameter, so this call makes a single request at that
     * limit; day is added only when given.
     */
    override suspend fun fetchClassList(day: String?): ApiResult<ClassList> = withContext(AppDispatchers.io()) {
        try {
            val resp = apiClient.get {
                url("v1/app/attendance/class/teach/sessions")
                if (day != null) parameter("day", day)
                parameter("limit", 100)
            }
            // A body that can't be read or parsed leaves no envelope, so the status-based error applies
            val env = runCatching { json.decodeFromString(AttEnvelope.serializer(ClassList.serializer()), resp.bodyAsText()) }.getOrNull()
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

    /**
     * sessionId is placed into the path exactly as given; the same pattern is used by the roll,
     * marks, refresh and close calls.
     */
    override suspend fun fetchClassSession(sessionId: String): ApiResult<ClassSession> = withContext(AppDispatchers.io()) {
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

    /**
     * The request is wrapped in its own try and returns early on failure, while decoding happens
     * outside it; the resulting ApiResult values match those of the other methods.
     */
    override suspend fun fetchRollPage(sessionId: String, page: Int): ApiResult<RollPage> =
        withContext(ioDispatcher()) {
            val resp = try {
                apiClient.get("v1/app/attendance/class/teach/sessions/$sessionId/roll") {
                    // page is forwarded as given with a fixed limit of 200; this method does not
                    // check page's range.
                    parameter("page", page)
                    parameter("limit", 200)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                // return@withContext leaves the lambda with the network Failure and skips body
                // reading entirely, since there is no response to read.
                return@withContext ApiResult.Failure(code = "network", message = "No connection")
            }
            val env = runCatching {
                json.decodeFromString(
                    AttEnvelope.serializer(RollPage.serializer()),
                    resp.bodyAsText()
                )
            }.getOrNull()
            // Past this check, env and its data are known to be non-null, which lets the success
            // branch below use env.data without a null check.
            if (!resp.status.isSuccess() || env?.data == null) {
                return@withContext ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value,
                )
            }
            ApiResult.Success(env.data)
        }

    /**
     * Posts the list of MarkInput entries with the optional mode in one MarkBody; mode is passed
     * through unchanged, including null.
     */
    override suspend fun markAttendance(
        sessionId: String, marks: List<MarkInput>, mode: String?
    ): ApiResult<MarkAnswer> = withContext(ioDispatcher()) {
        // As in fetchRollPage, only the send is guarded; a body that fails to decode becomes the
        // generic Failure with the response's status.
        val resp = try {
            apiClient.post {
                method = HttpMethod.Post
                url("v1/app/attendance/class/teach/sessions/$sessionId/marks")
                setJsonBody(MarkBody(marks, mode))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            return@withContext ApiResult.Failure(code = "network", message = "No connection")
        }
        val env = runCatching {
            json.decodeFromString(
                AttEnvelope.serializer(MarkAnswer.serializer()),
                resp.bodyAsText()
            )
        }.getOrNull()
        if (!resp.status.isSuccess() || env?.data == null) {
            return@withContext ApiResult.Failure(
                code = env?.code ?: "error",
                message = env?.message ?: "Something went wrong",
                status = resp.status.value,
            )
        }
        ApiResult.Success(env.data)
    }

    /**
     * POST with no request body; the response is decoded as a RefreshAnswer under the usual
     * success rule.
     */
    override suspend fun refreshClass(sessionId: String): ApiResult<RefreshAnswer> =
        withContext(AppDispatchers.io()) {
            try {
                val resp = apiClient.post("v1/app/attendance/class/teach/sessions/$sessionId/refresh")
                val env = runCatching {
                    json.decodeFromString(
                        AttEnvelope.serializer(RefreshAnswer.serializer()),
                        resp.bodyAsText()
                    )
                }.getOrNull()
                val data = env?.data
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    "network",
                    "No connection"
                )
            }
        }

    /**
     * Closing returns the updated ClassSession from the envelope, decoded with the same serializer
     * as fetchClassSession.
     */
    override suspend fun closeClassSession(sessionId: String): ApiResult<ClassSession> =
        withContext(AppDispatchers.io()) {
            try {
                val resp = apiClient.post("v1/app/attendance/class/teach/sessions/$sessionId/close")
                val env = runCatching {
                    json.decodeFromString(
                        AttEnvelope.serializer(ClassSession.serializer()),
                        resp.bodyAsText()
                    )
                }.getOrNull()
                val data = env?.data
                if (resp.status.isSuccess() && data != null) ApiResult.Success(data)
                else ApiResult.Failure(
                    code = env?.code ?: "error",
                    message = env?.message ?: "Something went wrong",
                    status = resp.status.value
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    "network",
                    "No connection"
                )
            }
        }

    /**
     * Ktor's parameter adds nothing for a null value, so a missing kind or query is left off the
     * URL without explicit checks.
     */
    override suspend fun fetchBatchList(kind: String?, query: String?): ApiResult<BatchList> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.get("v1/app/attendance/class/teach/pick") {
                    parameter("kind", kind)
                    parameter("q", query)
                }
                // Reading or decoding the body may fail; either way the envelope is treated as absent.
                val env = runCatching {
                    val raw = response.bodyAsText()
                    // The reified decodeFromString finds the same AttEnvelope<BatchList>
                    // serializer that the other methods pass explicitly.
                    json.decodeFromString<AttEnvelope<BatchList>>(raw)
                }.getOrNull()
                val data = env?.data
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        code = env?.code ?: "error",
                        message = env?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * The NewClass request is sent as the JSON body, and the created session comes back as a
     * ClassSession.
     */
    override suspend fun createClass(request: NewClass): ApiResult<ClassSession> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.post("v1/app/attendance/class/teach/sessions") {
                    setJsonBody(request)
                }
                // Reading or decoding the body may fail; either way the envelope is treated as absent.
                val env = runCatching {
                    val raw = response.bodyAsText()
                    json.decodeFromString<AttEnvelope<ClassSession>>(raw)
                }.getOrNull()
                val data = env?.data
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        code = env?.code ?: "error",
                        message = env?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * request() with method Get sends the same GET as the get helper the other methods use; the
     * path comes from ME_PATH.
     */
    override suspend fun fetchMyAttendance(): ApiResult<AttMe> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.request(ME_PATH) { method = HttpMethod.Get }
            // A body that cannot be read or decoded leaves the envelope null.
            val envelope = runCatching {
                json.decodeFromString<AttEnvelope<AttMe>>(response.bodyAsText())
            }.getOrNull()

            if (response.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            // Cancellation must propagate; anything else is reported as a connection failure.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * month is forwarded unchanged when given and omitted when null; its format is not checked
     * here.
     */
    override suspend fun fetchAttendanceMonth(
        month: String?,
    ): ApiResult<AttMonth> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.request(MONTH_PATH) {
                if (month != null) parameter("month", month)
                method = HttpMethod.Get
            }
            // A body that cannot be read or decoded leaves the envelope null.
            val envelope = runCatching {
                json.decodeFromString<AttEnvelope<AttMonth>>(response.bodyAsText())
            }.getOrNull()

            if (response.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            // Cancellation must propagate; anything else is reported as a connection failure.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    // ── Attendance requests ───────────────────────────────────────────────

    /**
     * Requests list for [scope], optionally filtered by [status]; at most 50
     * entries per page.
     */
    override suspend fun fetchAttRequests(
        scope: String,
        status: String?,
    ): ApiResult<AttRequestPage> = withContext(ioDispatcher()) {
        // scope is always sent, status only when non-null, and limit is fixed; there is no page
        // parameter.
        try {
            val response = apiClient.get("v1/app/attendance/requests") {
                parameter("scope", scope)
                status?.let { parameter("status", it) }
                parameter("limit", 50)
            }
            val envelope = runCatching {
                json.decodeFromString(AttEnvelope.serializer(AttRequestPage.serializer()), response.bodyAsText())
            }.getOrNull()
            // Binding data to a local val allows the success branch to pass a non-null page
            // without re-reading the envelope.
            val page = envelope?.data
            if (response.status.isSuccess() && page != null) {
                ApiResult.Success(page)
            } else {
                ApiResult.Failure(
                    envelope?.code ?: "error",
                    envelope?.message ?: "Something went wrong",
                    response.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /** Submit an attendance-correction request. */
    override suspend fun submitCorrection(input: CorrectionInput): ApiResult<AttRequest> =
        withContext(ioDispatcher()) {
            // input is serialized as the request body, and the created or updated AttRequest is
            // returned under the usual success rule.
            try {
                val response = apiClient.post("v1/app/attendance/requests") {
                    setJsonBody(input)
                }
                val envelope = runCatching {
                    json.decodeFromString(AttEnvelope.serializer(AttRequest.serializer()), response.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        envelope?.code ?: "error",
                        envelope?.message ?: "Something went wrong",
                        response.status.value,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure("network", "No connection")
            }
        }

    /**
     * approve is turned into the action string "approve" or "reject"; decisionComment goes into
     * DecideBody as note and may be null.
     */
    override suspend fun decideAttRequest(
        requestId: String,
        approve: Boolean,
        decisionComment: String?
    ): ApiResult<AttRequest> =
        withContext(AppDispatchers.io()) {
            try {
                // requestId is appended to the REQUESTS path before "/decide", and is not encoded
                // or checked here.
                val response = apiClient.post("$REQUESTS/$requestId/decide") {
                    setJsonBody(
                        DecideBody(
                            action = if (approve) "approve" else "reject",
                            note = decisionComment,
                        )
                    )
                }
                // A body that cannot be read or parsed falls back to the generic error below.
                val envelope = runCatching {
                    val bodyText = response.bodyAsText()
                    json.decodeFromString(
                        AttEnvelope.serializer(AttRequest.serializer()),
                        bodyText
                    )
                }.getOrNull()
                if (response.status.isSuccess() && envelope?.data != null) {
                    ApiResult.Success(envelope.data)
                } else {
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * POST with no body; the cancelled request comes back as an AttRequest, decoded the same way
     * as in decideAttRequest.
     */
    override suspend fun cancelAttRequest(requestId: String): ApiResult<AttRequest> =
        withContext(AppDispatchers.io()) {
            try {
                val response = apiClient.post("$REQUESTS/$requestId/cancel")
                val envelope = runCatching {
                    val bodyText = response.bodyAsText()
                    json.decodeFromString(
                        AttEnvelope.serializer(AttRequest.serializer()),
                        bodyText
                    )
                }.getOrNull()
                if (response.status.isSuccess() && envelope?.data != null) {
                    ApiResult.Success(envelope.data)
                } else {
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * Decoding uses a try/catch on Throwable instead of runCatching; both turn any read or parse
     * failure into a null envelope.
     */
    override suspend fun fetchLeaveTypes(): ApiResult<LeaveTypes> = withContext(AppDispatchers.io()) {
        try {
            val r = apiClient.request("v1/app/attendance/leave/types") {
                method = HttpMethod.Get
            }
            // A body that cannot be read or parsed falls through to the error result below.
            val parsed = try {
                val bodyText = r.bodyAsText()
                json.decodeFromString(
                    AttEnvelope.serializer(LeaveTypes.serializer()),
                    bodyText,
                )
            } catch (_: Throwable) {
                null
            }
            // Failure falls back to "error" and "Something went wrong" when no envelope decoded,
            // and always carries the HTTP status from r.
            if (r.status.isSuccess() && parsed?.data != null) {
                ApiResult.Success(parsed.data)
            } else ApiResult.Failure(
                parsed?.code ?: "error",
                parsed?.message ?: "Something went wrong",
                r.status.value,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * Same structure as fetchLeaveTypes, with LeaveBalances as the envelope's data type.
     */
    override suspend fun fetchLeaveBalances(): ApiResult<LeaveBalances> = withContext(AppDispatchers.io()) {
        try {
            val r = apiClient.request("v1/app/attendance/leave/balances") {
                method = HttpMethod.Get
            }
            // A body that cannot be read or parsed falls through to the error result below.
            val parsed = try {
                val bodyText = r.bodyAsText()
                json.decodeFromString(
                    AttEnvelope.serializer(LeaveBalances.serializer()),
                    bodyText,
                )
            } catch (_: Throwable) {
                null
            }
            if (r.status.isSuccess() && parsed?.data != null) {
                ApiResult.Success(parsed.data)
            } else ApiResult.Failure(
                parsed?.code ?: "error",
                parsed?.message ?: "Something went wrong",
                r.status.value,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }

    // GET v1/app/attendance/leave/requests, at most 50 entries; status is only sent when given.
    override suspend fun fetchLeavePage(
        scope: String,
        status: String?,
    ): ApiResult<LeavePage> = withContext(ioDispatcher()) {
        // Only the send is guarded; on any non-cancellation exception the method returns the
        // network Failure at once, without touching a response.
        val response = try {
            apiClient.get("v1/app/attendance/leave/requests") {
                parameter("scope", scope)
                if (status != null) parameter("status", status)
                parameter("limit", 50)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@withContext ApiResult.Failure("network", "No connection")
        }
        val envelope = runCatching {
            json.decodeFromString(AttEnvelope.serializer(LeavePage.serializer()), response.bodyAsText())
        }.getOrNull()
        val page = envelope?.data
        // For example, a 403 whose envelope has code "forbidden" yields Failure("forbidden", its
        // message or the fallback, 403) even if a page was included.
        if (response.status.isSuccess() && page != null) ApiResult.Success(page)
        else ApiResult.Failure(
            envelope?.code ?: "error",
            envelope?.message ?: "Something went wrong",
            response.status.value,
        )
    }

    // POST v1/app/attendance/leave/requests with the input as the request body.
    override suspend fun submitLeaveRequest(input: LeaveInput): ApiResult<LeaveRequest> = withContext(ioDispatcher()) {
        // As in fetchLeavePage, a failed send returns early, and decoding happens after the try.
        val response = try {
            apiClient.post("v1/app/attendance/leave/requests") {
                setJsonBody(input)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@withContext ApiResult.Failure("network", "No connection")
        }
        val envelope = runCatching {
            json.decodeFromString(AttEnvelope.serializer(LeaveRequest.serializer()), response.bodyAsText())
        }.getOrNull()
        val request = envelope?.data
        if (response.status.isSuccess() && request != null) ApiResult.Success(request)
        else ApiResult.Failure(
            envelope?.code ?: "error",
            envelope?.message ?: "Something went wrong",
            response.status.value,
        )
    }

    /**
     * DecideBody is built positionally with the same action and note pair that decideAttRequest
     * passes by name, so the body shape matches.
     */
    override suspend fun decideLeaveRequest(requestId: String, approve: Boolean, note: String?): ApiResult<LeaveRequest> = withContext(AppDispatchers.io()) {
        try {
            val r = apiClient.post("v1/app/attendance/leave/requests/$requestId/decide") {
                setJsonBody(DecideBody(if (approve) "approve" else "reject", note))
            }
            // An unreadable or malformed body is treated as a missing envelope.
            val env = runCatching { json.decodeFromString<AttEnvelope<LeaveRequest>>(r.bodyAsText()) }.getOrNull()
            if (r.status.isSuccess() && env?.data != null) ApiResult.Success(env.data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", r.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * POST with no body on the leave request's cancel path; the LeaveRequest in the envelope is
     * returned only on a 2xx status with data.
     */
    override suspend fun cancelLeaveRequest(requestId: String): ApiResult<LeaveRequest> = withContext(AppDispatchers.io()) {
        try {
            val r = apiClient.post("v1/app/attendance/leave/requests/$requestId/cancel")
            // An unreadable or malformed body is treated as a missing envelope.
            val env = runCatching { json.decodeFromString<AttEnvelope<LeaveRequest>>(r.bodyAsText()) }.getOrNull()
            if (r.status.isSuccess() && env?.data != null) ApiResult.Success(env.data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", r.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }
}
