/*
 * Wraps the goods endpoints of an HTTP API as suspend functions that each return an ApiResult
 * rather than throwing. Every method runs on the IO dispatcher, sends one request, decodes the
 * body as a GoodsEnvelope around the expected type, and maps the result to Success or Failure.
 * Coroutine cancellation is rethrown; any other exception becomes a network Failure. The private
 * json instance is used only to decode responses.
 */
package com.selvario.goods

import api.ApiResult
import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Each method repeats the same decode-and-map sequence, so a change to error handling has to be
 * made in all nine of them to keep results consistent.
 */
class GoodsApiClient(
    apiClient: HttpClient,
) : GoodsApi {

    private val client = apiClient

    /**
     * Built once per client and shared by every call; configureJson below sets how tolerant
     * decoding is.
     */
    private val json = Json { configureJson() }

    /**
     * Reads the raw body text and decodes it here, instead of relying on the HTTP client to
     * convert it, so a non-2xx response can still yield the server's code and message.
     */
    override suspend fun getConfig(): ApiResult<GoodsConfig> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get("v1/app/goods/config")
            // A body that is not valid JSON, or does not match the envelope, becomes null here
            // instead of throwing. So a 200 response with malformed JSON still ends up as a
            // Failure.
            val envelope = runCatching {
                json.decodeFromString(
                    GoodsEnvelope.serializer(GoodsConfig.serializer()), response.bodyAsText(),
                )
            }.getOrNull()

            val data = envelope?.data
            // Success needs both a 2xx status and non-null data. A 2xx envelope with no data
            // becomes a Failure that carries the envelope's code and message and the 2xx status.
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                // Missing envelope fields fall back to fixed text. For example, a 404 whose body
                // cannot be parsed gives code "error", message "Something went wrong" and status
                // 404.
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            // Without this rethrow, the catch would turn coroutine cancellation into an ordinary
            // network Failure, and the caller's cancellation would be swallowed.
            if (e is CancellationException) throw e
            // No status is passed here, because a thrown exception is treated as no response
            // having been received.
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    /**
     * Sends kind and id as query parameters rather than path segments, and decodes a
     * GoodsForProduct.
     */
    override suspend fun fetchProduct(kind: String, id: String): ApiResult<GoodsForProduct> =
        withContext(AppDispatchers.io()) {
            try {
                val response = client.get("v1/app/goods/for") {
                    parameter("kind", kind)
                    parameter("id", id)
                }
                val envelope = runCatching {
                    json.decodeFromString(
                        GoodsEnvelope.serializer(GoodsForProduct.serializer()), response.bodyAsText(),
                    )
                }.getOrNull()

                val data = envelope?.data
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    override suspend fun fetchShipments(
        open: Boolean,
        before: String?,
    ): ApiResult<ShipmentPage> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get("v1/app/goods/shipments") {
                // The flag is sent as open=1 only when true; false omits the parameter entirely
                // instead of sending 0.
                if (open) parameter("open", 1)
                // A null before sends no parameter; any non-null value, including an empty string,
                // is sent as is.
                if (before != null) parameter("before", before)
            }
            val envelope = runCatching {
                json.decodeFromString(
                    GoodsEnvelope.serializer(ShipmentPage.serializer()), response.bodyAsText(),
                )
            }.getOrNull()

            val data = envelope?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    /**
     * The id is placed directly into the path without encoding, so any character in it reaches the
     * URL unchanged.
     */
    override suspend fun fetchShipment(id: String): ApiResult<Shipment> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get("v1/app/goods/shipments/$id")
            val envelope = runCatching {
                json.decodeFromString(
                    GoodsEnvelope.serializer(Shipment.serializer()), response.bodyAsText(),
                )
            }.getOrNull()

            val data = envelope?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    override suspend fun updateAddress(
        id: String,
        address: AddressInput,
    ): ApiResult<Shipment> = withContext(AppDispatchers.io()) {
        try {
            // PUT with a JSON content type; unlike the other calls, the response data is the
            // updated Shipment.
            val response = client.put("v1/app/goods/shipments/$id/address") {
                contentType(ContentType.Application.Json)
                // The address is passed to setBody unchanged.
                setBody(address)
            }
            // The response is decoded with the same envelope handling as the read calls, so a
            // rejected address returns the server's code and message.
            val envelope = runCatching {
                json.decodeFromString(
                    GoodsEnvelope.serializer(Shipment.serializer()), response.bodyAsText(),
                )
            }.getOrNull()

            val data = envelope?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    /**
     * Registers a watch with a POST to the watch path; markDone removes it with a DELETE to the
     * same path.
     */
    override suspend fun watchStatus(id: String): ApiResult<WatchAnswer> = withContext(AppDispatchers.io()) {
        try {
            // The POST has no body, so only the id in the path identifies the shipment.
            val response = client.post("v1/app/goods/shipments/$id/watch")
            val envelope = runCatching {
                json.decodeFromString(
                    GoodsEnvelope.serializer(WatchAnswer.serializer()), response.bodyAsText(),
                )
            }.getOrNull()

            val data = envelope?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    override suspend fun markDone(id: String): ApiResult<GoodsDone> = withContext(AppDispatchers.io()) {
        try {
            // Same path as watchStatus but the DELETE verb; it decodes a GoodsDone rather than a
            // Shipment.
            val response = client.delete("v1/app/goods/shipments/$id/watch")
            val envelope = runCatching {
                json.decodeFromString(
                    GoodsEnvelope.serializer(GoodsDone.serializer()), response.bodyAsText(),
                )
            }.getOrNull()

            val data = envelope?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    override suspend fun markReceived(id: String): ApiResult<Shipment> = withContext(AppDispatchers.io()) {
        try {
            // A bodyless POST; the server's updated Shipment is returned on success.
            val response = client.post("v1/app/goods/shipments/$id/received")
            val envelope = runCatching {
                json.decodeFromString(
                    GoodsEnvelope.serializer(Shipment.serializer()), response.bodyAsText(),
                )
            }.getOrNull()

            val data = envelope?.data
            if (response.status.isSuccess() && data != null) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure(
                    code = envelope?.code ?: "error",
                    message = envelope?.message ?: "Something went wrong",
                    status = response.status.value,
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResult.Failure(code = "network", message = "No connection")
        }
    }

    /**
     * The only call besides updateAddress that sends a body; the text is wrapped in ProblemBody,
     * not sent as a bare string.
     */
    override suspend fun reportProblem(id: String, text: String): ApiResult<Shipment> =
        withContext(AppDispatchers.io()) {
            try {
                val response = client.post("v1/app/goods/shipments/$id/problem") {
                    contentType(ContentType.Application.Json)
                    setBody(ProblemBody(text))
                }
                val envelope = runCatching {
                    json.decodeFromString(
                        GoodsEnvelope.serializer(Shipment.serializer()), response.bodyAsText(),
                    )
                }.getOrNull()

                val data = envelope?.data
                if (response.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else {
                    ApiResult.Failure(
                        code = envelope?.code ?: "error",
                        message = envelope?.message ?: "Something went wrong",
                        status = response.status.value,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ApiResult.Failure(code = "network", message = "No connection")
            }
        }

    /**
     * These settings affect only response decoding through the json field, because request bodies
     * are passed to setBody and not encoded here.
     */
    private fun JsonBuilder.configureJson() {
        // Accepts input that strict JSON would reject, such as unquoted string values.
        isLenient = true
        // Fields in a response that the data classes do not declare are skipped instead of failing
        // the decode, which would otherwise turn into a generic error Failure.
        ignoreUnknownKeys = true
        // Missing nullable fields decode as null, and null values are left out when encoding.
        explicitNulls = false
        // Properties that still hold their default value are still written out when encoding.
        encodeDefaults = true
    }
}
