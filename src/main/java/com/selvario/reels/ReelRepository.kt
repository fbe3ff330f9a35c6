/*
 * Wraps the app's reel, comment, app-shell and test-results HTTP endpoints in suspend functions
 * that each return an ApiResult. Every call switches to AppDispatchers.io() and sends one request
 * through the shared HttpClient. It then decodes the response text with the single lenient json
 * instance into a ReelEnvelope of the call's payload type. Success needs both a 2xx status and
 * non-null envelope data; anything else becomes a Failure carrying the envelope's code and message
 * (or the defaults) plus the HTTP status. A thrown exception other than cancellation becomes a
 * network Failure built without a status. The private execute helper holds this flow once; tapCard
 * and getComments go through it, while the other methods repeat it inline.
 */
package com.selvario.reels

import api.ApiResult
import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Reel endpoints of the app API. Responses arrive wrapped in a ReelEnvelope and
// are turned into an ApiResult.
// Ktor-backed implementation of ReelApi; every call runs on the app's IO dispatcher.
/**
 * Reel and app-shell calls against the app API.
 * Typed reel client. Every call decodes the server's [ReelEnvelope] and maps it to an [ApiResult].
 */
class ReelRepository(private val httpClient: HttpClient) : ReelApi {

    /**
     * Only getCommentsPage and addComment read these constants. The other methods write the same
     * strings as literals, so callers get identical codes and messages whichever form a method
     * uses.
     */
    companion object {
        private const val ERROR_NETWORK = "network"
        private const val MESSAGE_NETWORK = "No connection"
        private const val ERROR_GENERIC = "error"
        private const val MESSAGE_GENERIC = "Something went wrong"
    }

    /**
     * Shared by every decode in the class. ignoreUnknownKeys lets the server add fields without
     * breaking decoding. With explicitNulls = false, absent nullable fields decode as null.
     * coerceInputValues turns a null or unknown enum value for a non-nullable property that has a
     * default into that default instead of throwing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * Plain GET with no parameters or body; the ReelSwitches payload is returned exactly as
     * decoded from the envelope.
     */
    override suspend fun getSwitches(): ApiResult<ReelSwitches> = withContext(AppDispatchers.io()) {
        try {
            val res = httpClient.get("v1/app/reels/config")
            // Reading or decoding the body may fail; the status code is still reported then.
            val envelope = runCatching {
                json.decodeFromString<ReelEnvelope<ReelSwitches>>(res.bodyAsText())
            }.getOrNull()
            // Both checks are needed: a 2xx reply whose envelope lacks data still fails. For
            // example, HTTP 200 with a body of {} gives Failure("error", "Something went wrong",
            // 200), and a 404 whose envelope has code "missing" gives Failure("missing", its
            // message or the default, 404).
            if (res.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                // The HTTP status is passed only on this path, where the server answered. The
                // network Failure in the catch below is built without a status argument.
                ApiResult.Failure(
                    envelope?.code ?: "error",
                    envelope?.message ?: "Something went wrong",
                    res.status.value,
                )
            }
        } catch (e: Exception) {
            // On the JVM, kotlinx.coroutines.CancellationException is an alias of
            // java.util.concurrent.CancellationException, so this is the same check the other
            // methods make. Rethrowing lets the caller's coroutine cancel instead of reporting no
            // connection.
            if (e is kotlinx.coroutines.CancellationException) throw e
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
            // The limit is always sent; cursor and start are sent only when non-null, and again
            // only as again=1 when true. So getFeed(null, 10, "abc", true) queries limit=10,
            // start=abc and again=1, with no cursor key; with again false no again key is sent at
            // all.
            val res = httpClient.get("v1/app/reels/feed") {
                parameter("limit", limit)
                if (cursor != null) parameter("cursor", cursor)
                if (start != null) parameter("start", start)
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
                    envelope?.code ?: "error",
                    envelope?.message ?: "Something went wrong",
                    res.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * Returns one page of saved reels; the page is chosen only by the optional before value.
     */
    override suspend fun getSaved(before: String?): ApiResult<ReelItems> =
        withContext(AppDispatchers.io()) {
            try {
                val response = httpClient.get("v1/app/reels/saved") {
                    // A null before adds no parameter, so the first call sends a bare GET to the
                    // saved path.
                    before?.let { parameter("before", it) }
                }
                // A body that cannot be read or decoded counts as a missing envelope.
                val envelope = runCatching {
                    // Uses explicit serializers instead of the reified decodeFromString form; both
                    // decode the same ReelEnvelope<ReelItems> shape with the same json settings.
                    json.decodeFromString(ReelEnvelope.serializer(ReelItems.serializer()), response.bodyAsText())
                }.getOrNull()
                val data = envelope?.data
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure("network", "No connection")
            }
        }

    /**
     * All items go out together in one POST wrapped in ReelSeenBody; the list is not split or
     * checked, so an empty list is still sent.
     */
    override suspend fun markSeen(items: List<ReelSeen>): ApiResult<ReelDone> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.post("v1/app/reels/seen") {
                contentType(ContentType.Application.Json)
                setBody(ReelSeenBody(items))
            }
            // A body that cannot be read or decoded counts as a missing envelope.
            val envelope = runCatching {
                json.decodeFromString(ReelEnvelope.serializer(ReelDone.serializer()), response.bodyAsText())
            }.getOrNull()
            val data = envelope?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(envelope?.code ?: "error", envelope?.message ?: "Something went wrong", response.status.value)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * reelId is inserted into the path as given. on carries the wanted end state in ReelOnBody, so
     * this method does not track or flip the current like state.
     */
    override suspend fun likeReel(reelId: String, on: Boolean): ApiResult<ReelMarked> =
        withContext(AppDispatchers.io()) {
            try {
                val response = httpClient.post("v1/app/reels/$reelId/like") {
                    contentType(ContentType.Application.Json)
                    setBody(ReelOnBody(on))
                }
                val envelope = runCatching {
                    json.decodeFromString<ReelEnvelope<ReelMarked>>(response.bodyAsText())
                }.getOrNull()
                val marked = envelope?.data
                if (response.status.isSuccess() && marked != null) {
                    ApiResult.Success(marked)
                } else {
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: CancellationException) {
                // This catch is listed before the generic one because Exception would also match
                // cancellation and turn it into a no-connection result.
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun saveReel(reelId: String, on: Boolean): ApiResult<ReelMarked> =
        withContext(AppDispatchers.io()) {
            try {
                // Same handling as likeReel; only the endpoint path differs.
                val response = httpClient.post("v1/app/reels/$reelId/save") {
                    contentType(ContentType.Application.Json)
                    // Sends the same ReelOnBody shape as likeReel, so on again states the wanted
                    // end state rather than a toggle.
                    setBody(ReelOnBody(on))
                }
                val envelope = runCatching {
                    json.decodeFromString<ReelEnvelope<ReelMarked>>(response.bodyAsText())
                }.getOrNull()
                val marked = envelope?.data
                if (response.status.isSuccess() && marked != null) {
                    ApiResult.Success(marked)
                } else {
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * Runs the request on the app dispatcher. A success status with envelope data yields
     * [ApiResult.Success]; otherwise the envelope's error fields (or defaults) are reported
     * with the HTTP status. Any other exception except cancellation counts as no connection.
     */
    private suspend inline fun <reified T> execute(
        crossinline builder: HttpRequestBuilder.() -> Unit,
        crossinline parse: (String) -> ReelEnvelope<T>,
    ): ApiResult<T> = withContext(AppDispatchers.io()) {
        // Both lambdas are crossinline because they run inside the withContext block rather than
        // directly in execute's body, which rules out non-local returns from them.
        try {
            // The builder supplies the URL and method; without a method the request would keep the
            // builder's default of GET. tapCard sets POST explicitly, and getComments sets GET.
            val response = httpClient.request(builder)
            // parse receives the raw response text. An exception from reading or from parse is
            // held by runCatching and leaves envelope null, so the status-based Failure below is
            // still produced.
            val envelope = runCatching { parse(response.bodyAsText()) }.getOrNull()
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
            // This is reached when the request itself throws, for example when no connection can
            // be made; there is no response, so no status can be reported.
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * Goes through execute as a POST. kind and id are both optional and passed into ReelCardBody
     * unchanged, null included.
     */
    override suspend fun tapCard(reelId: String, kind: String?, id: String?): ApiResult<ReelDone> =
        execute(
            builder = {
                method = HttpMethod.Post
                url("v1/app/reels/$reelId/card-tap")
                contentType(ContentType.Application.Json)
                setBody(ReelCardBody(kind = kind, id = id))
            },
            parse = { body ->
                json.decodeFromString(ReelEnvelope.serializer(ReelDone.serializer()), body)
            },
        )

    /**
     * Goes through execute as a GET. before and first are each added only when non-null, so
     * getComments("r1", null, null) requests the reel's comments path with no query.
     */
    override suspend fun getComments(
        reelId: String,
        before: String?,
        first: String?,
    ): ApiResult<ReelComments> = execute(
        builder = {
            method = HttpMethod.Get
            url("v1/app/reels/$reelId/comments")
            before?.let { parameter("before", it) }
            first?.let { parameter("first", it) }
        },
        parse = { body ->
            json.decodeFromString(ReelEnvelope.serializer(ReelComments.serializer()), body)
        },
    )

    /**
     * Loads replies under a comment rather than under a reel. The caller's cursor is sent under
     * the query key after, so only the replies path and that key differ from getComments.
     */
    override suspend fun getCommentsPage(commentId: String, cursor: String?): ApiResult<ReelComments> {
        return withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.get("v1/app/reels/comments/$commentId/replies") {
                if (cursor != null) parameter("after", cursor)
            }
            // Captured once here and used as the status of the Failure built below when the check
            // does not pass.
            val code = response.status.value
            // A body that cannot be read or decoded is treated as an empty envelope.
            val env = runCatching {
                json.decodeFromString(ReelEnvelope.serializer(ReelComments.serializer()), response.bodyAsText())
            }.getOrNull()
            if (response.status.isSuccess() && env?.data != null) {
                ApiResult.Success(env.data)
            } else {
                ApiResult.Failure(env?.code ?: ERROR_GENERIC, env?.message ?: MESSAGE_GENERIC, code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure(ERROR_NETWORK, MESSAGE_NETWORK)
        }
    } }

    /**
     * Posts a new comment on reelId; parentId is sent with the text in ReelTextBody and may be
     * null.
     */
    override suspend fun addComment(
        reelId: String,
        text: String,
        parentId: String?,
    ): ApiResult<ReelCommentAdded> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.post("v1/app/reels/$reelId/comments") {
                contentType(ContentType.Application.Json)
                setBody(ReelTextBody(parentId = parentId, text = text))
            }
            val code = response.status.value
            // A body that cannot be read or decoded is treated as an empty envelope.
            val env = runCatching {
                // The success payload is ReelCommentAdded rather than ReelDone; a 2xx reply
                // without it in data is still reported as a Failure.
                json.decodeFromString(ReelEnvelope.serializer(ReelCommentAdded.serializer()), response.bodyAsText())
            }.getOrNull()
            if (response.status.isSuccess() && env?.data != null) {
                ApiResult.Success(env.data)
            } else {
                ApiResult.Failure(env?.code ?: ERROR_GENERIC, env?.message ?: MESSAGE_GENERIC, code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure(ERROR_NETWORK, MESSAGE_NETWORK)
        }
    }

    /**
     * Unlike likeReel, this uses PUT. The path is built by concatenation with id inserted as
     * given, and on is again the wanted end state.
     */
    override suspend fun likeComment(id: String, on: Boolean): ApiResult<ReelMarked> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.put("v1/app/reels/comments/" + id + "/like") { contentType(ContentType.Application.Json); setBody(ReelOnBody(on)) }
            // A body that cannot be read or decoded leaves the envelope empty instead of failing the request
            val env = runCatching { json.decodeFromString<ReelEnvelope<ReelMarked>>(response.bodyAsText()) }.getOrNull()
            if (response.status.isSuccess() && env?.data != null) ApiResult.Success(env.data) else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) { if (e is CancellationException) throw e; ApiResult.Failure("network", "No connection") }
    }

    /**
     * DELETE with no body.
     */
    override suspend fun deleteComment(id: String): ApiResult<ReelDone> = withContext(AppDispatchers.io()) {
        try {
            // Success still requires ReelDone data in the envelope. An empty reply such as 204
            // fails to decode, leaving envelope null, so the call returns Failure("error",
            // "Something went wrong", 204).
            val response = httpClient.delete("v1/app/reels/comments/" + id)
            val env = runCatching { json.decodeFromString<ReelEnvelope<ReelDone>>(response.bodyAsText()) }.getOrNull()
            if (response.status.isSuccess() && env?.data != null) ApiResult.Success(env.data) else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) { if (e is CancellationException) throw e; ApiResult.Failure("network", "No connection") }
    }

    /**
     * Records an answer to one question of a reel and returns the server's ReelAnswerResult.
     */
    override suspend fun submitAnswer(reelId: String, questionId: String, selected: List<String>, secs: Int): ApiResult<ReelAnswerResult> = withContext(
        AppDispatchers.io()) {
        try {
            val response = httpClient.post("v1/app/reels/answer") {
                contentType(ContentType.Application.Json)
                // ReelAnswerBody takes its arguments positionally in the order reelId, questionId,
                // selected, secs; selected and secs are forwarded without any checks here.
                setBody(ReelAnswerBody(reelId, questionId, selected, secs))
            }
            val parsed = runCatching {
                json.decodeFromString(ReelEnvelope.serializer(ReelAnswerResult.serializer()), response.bodyAsText())
            }.getOrNull()
            val data = parsed?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else ApiResult.Failure(parsed?.code ?: "error", parsed?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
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
                // The list is one fixed comma-separated string with no spaces, identical on every
                // call. Adding or dropping a feature means editing this string.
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
            } else ApiResult.Failure(parsed?.code ?: "error", parsed?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * Targets the student tests analytics path instead of the reel paths and returns MyResults in
     * the same envelope shape.
     */
    override suspend fun getMyResults(before: String?): ApiResult<MyResults> =
        withContext(AppDispatchers.io()) {
            try {
                val response = httpClient.get("v1/student/tests/my/analytics") {
                    // The page size is fixed at 30 and cannot be set by the caller; before is
                    // added only when non-null.
                    parameter("limit", 30)
                    before?.let { parameter("before", it) }
                }
                val body = runCatching {
                    json.decodeFromString<ReelEnvelope<MyResults>>(response.bodyAsText())
                }.getOrNull()
                val data = body?.data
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
                if (exception is CancellationException) throw exception
                ApiResult.Failure("network", "No connection")
            }
        }

    /**
     * Always sends PUT with ReelOnBody(true), so this method can only set the state and offers no
     * way to clear it.
     */
    override suspend fun markNotInterested(id: String): ApiResult<ReelDone> = withContext(AppDispatchers.io()) {
        try {
            val response = httpClient.put("v1/app/reels/$id/not-interested") {
                contentType(ContentType.Application.Json)
                setBody(ReelOnBody(true))
            }
            // An unreadable body is treated like a missing envelope.
            val envelope = runCatching {
                json.decodeFromString<ReelEnvelope<ReelDone>>(response.bodyAsText())
            }.getOrNull()
            if (response.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    envelope?.code ?: "error",
                    envelope?.message ?: "Something went wrong",
                    response.status.value
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * Only the id in the path names the reel.
     */
    override suspend fun shareReel(id: String): ApiResult<ReelDone> = withContext(AppDispatchers.io()) {
        try {
            // The empty block sends a POST with no body and no content type set.
            val response = httpClient.post("v1/app/reels/$id/share") {}
            // An unreadable body is treated like a missing envelope.
            val envelope = runCatching {
                json.decodeFromString<ReelEnvelope<ReelDone>>(response.bodyAsText())
            }.getOrNull()
            if (response.status.isSuccess() && envelope?.data != null) {
                ApiResult.Success(envelope.data)
            } else {
                ApiResult.Failure(
                    envelope?.code ?: "error",
                    envelope?.message ?: "Something went wrong",
                    response.status.value
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ApiResult.Failure("network", "No connection")
        }
    }

}
