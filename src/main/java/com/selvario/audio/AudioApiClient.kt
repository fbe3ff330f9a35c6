/*
 * Implements AudioRepository over an injected HttpClient by sending one request per method to a
 * relative "v1/app/audio" path and decoding every reply as an AudioEnvelope wrapped around that
 * method's payload type. Every method takes the same route: switch to the dispatcher returned by
 * AppDispatchers.io(), send the request, read the body as text, decode it with the shared Json
 * instance, and map the outcome to ApiResult. The only shared state is that immutable Json
 * instance, so the calls need no ordering and may run concurrently. A Success needs both a 2xx
 * status and non-null data; every other outcome becomes a Failure.
 */
package com.selvario.audio

import api.ApiResult
import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Holds no mutable state of its own. The request paths are relative, so where they resolve depends
 * on how the injected client was set up.
 */
class AudioApiClient(private val apiClient: HttpClient) : AudioRepository {

    /**
     * Decoder used by every method. Unknown fields are dropped and loose JSON syntax is accepted.
     * A missing nullable field reads as null. A null or unknown enum value for a non-null property
     * that has a default falls back to that default. Together these keep small response schema
     * changes from turning into a Failure.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues=true
    }

    override suspend fun getConfig(): ApiResult<AudioConfig> = withContext(AppDispatchers.io()) {
        try {
            // The error mapping below is repeated word for word in every method, which differ only
            // in verb, path, parameters and payload type, so a change to it must be made in all of
            // them.
            val response = apiClient.get {
                url("v1/app/audio/config")
            }
            // An unreadable or unparsable body yields no envelope instead of a network error
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioConfig.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            // A 2xx status with missing data still fails. For example, a 200 reply of
            // {"data":null} gives Failure("error", "Something went wrong", 200). A 404 reply of
            // {"code":"not_found","message":"Gone"} gives Failure("not_found", "Gone", 404). An
            // HTML 502 page fails to decode and gives Failure("error", "Something went wrong",
            // 502).
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so that the caller's scope actually cancels,
            // instead of being reported as a "No connection" result.
            if (e is CancellationException) throw e
            // Any other exception thrown by the request or by reading the body lands here. Unlike
            // the envelope branch, no HTTP status is passed.
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * Same request-decode-map route as getConfig, using the home path and the AudioHome payload.
     */
    override suspend fun getHome(): ApiResult<AudioHome> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.get {
                url("v1/app/audio/home")
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioHome.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun getPage(kind: String, sort: String, query: String, page: Int,): ApiResult<AudioPage> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.get {
                url("v1/app/audio/list")
                parameter("kind", kind)
                parameter("sort", sort)
                // A blank query, for example "  ", sends no q parameter at all, whereas getFound
                // always sends q.
                if (query.isNotBlank()) parameter("q", query)
                parameter("page", page)
                // The page size is fixed at 30 here and in getPageByIndex. The page value is
                // passed through without bounds checks, so the caller must use whatever page
                // numbering the server expects.
                parameter("limit", 30)
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioPage.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * Sends the query exactly as given, including an empty or blank string. The server's reply
     * decides the result.
     */
    override suspend fun getFound(query: String): ApiResult<AudioFound> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.get {
                url("v1/app/audio/search")
                parameter("q", query)
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioFound.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    /**
     * Lists from the "mine" path using only kind and page. No sort or query is sent, unlike
     * getPage.
     */
    override suspend fun getPageByIndex(kind: String, page: Int): ApiResult<AudioPage> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.get {
                url("v1/app/audio/mine")
                parameter("kind", kind)
                parameter("page", page)
                parameter("limit", 30)
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioPage.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun getBookView(bookId: String, itemId: String?): ApiResult<AudioBookView> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.get {
                // The bookId is inserted into the path exactly as given.
                url("v1/app/audio/books/$bookId")
                // A null itemId leaves the parameter out entirely rather than sending an empty
                // value.
                if (itemId != null) parameter("itemId", itemId)
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioBookView.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun getItemView(itemId: String): ApiResult<AudioItemView> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.get {
                url("v1/app/audio/item/$itemId")
                // This parameter is always sent with the value 1, so every item view request
                // carries it.
                parameter("enc", 1)
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioItemView.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun getPlay(trackId: String, itemId: String?): ApiResult<AudioPlay> = withContext(AppDispatchers.io()) {
        try {
            // Uses POST with a JSON body instead of query parameters, and decodes the reply as
            // AudioPlay.
            val response = apiClient.post {
                url("v1/app/audio/play")
                contentType(ContentType.Application.Json)
                // The body is built from the two ids in the order the caller gives them, plus a
                // constant true as the third argument.
                setBody(AudioPlayBody(trackId, itemId, true))
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioPlay.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun saveProgress(items: List<AudioProgressItem>): ApiResult<AudioSaved> = withContext(AppDispatchers.io()) {
        try {
            val response = apiClient.post {
                url("v1/app/audio/progress")
                contentType(ContentType.Application.Json)
                // The list is wrapped in AudioProgressBody as is. An empty list is still posted,
                // since nothing here returns early.
                setBody(AudioProgressBody(items))
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioSaved.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    override suspend fun setFavorite(trackId: String, on: Boolean): ApiResult<AudioFav> = withContext(AppDispatchers.io()) {
        try {
            // Uses a PUT keyed by trackId in the path. The on flag in the body is the only thing
            // that differs between turning the favourite on and turning it off.
            val response = apiClient.put {
                url("v1/app/audio/tracks/$trackId/favourite")
                contentType(ContentType.Application.Json)
                setBody(AudioOnBody(on))
            }
            val env = runCatching {
                json.decodeFromString(
                    AudioEnvelope.serializer(AudioFav.serializer()),
                    response.bodyAsText()
                )
            }.getOrNull()
            val data = env?.data
            if (response.status.isSuccess() && data != null) ApiResult.Success(data)
            else ApiResult.Failure(env?.code ?: "error", env?.message ?: "Something went wrong", response.status.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure("network", "No connection")
        }
    }

    companion object
}
