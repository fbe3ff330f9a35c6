package com.selvario.calls

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException

public class CallApi2(
    private val json: Json,
    private val client: HttpClient,
) : CallApi {

  public companion object

  // Fetches the ICE configuration; on refusal the error envelope is parsed for details.
  public override suspend fun fetchIceConfig(): CallResult<IceConfig> = withContext(Dispatchers.IO) {
    try {
      val response = client.get("v1/app/calls/ice")
      // Read once, before the status check, so both envelope parses see the same text.
      val rawBody = response.bodyAsText()
      if (response.status.isSuccess()) {
        val envelope = runCatching<CallEnvelope<IceConfig>> {
          json.decodeFromString<CallEnvelope<IceConfig>>(rawBody)
        }.getOrNull()
        val data = envelope?.data
        if (data != null) {
          return@withContext CallResult.Success<IceConfig>(data)
        }
      }
      // Reached on a non-2xx status, or a 2xx whose body lacks decodable data; an unparseable body
      // falls back to the default code and message.
      val errorEnvelope = runCatching<CallRefusalEnvelope> {
        json.decodeFromString<CallRefusalEnvelope>(rawBody)
      }.getOrNull()
      // jsonObject throws when data is not an object, so into and canAsk become null.
      val dataObject: JsonObject? = runCatching<JsonObject?> {
        errorEnvelope?.data?.jsonObject
      }.getOrNull()
      CallResult.Failure(code = errorEnvelope?.code ?: "error",
          message = errorEnvelope?.message ?: "Something went wrong", httpStatus =
          response.status.value, into = runCatching<String?> {
        dataObject?.get("into")?.jsonPrimitive?.content
      }.getOrNull(), canAsk = runCatching<Boolean?> {
        dataObject?.get("canAsk")?.jsonPrimitive?.booleanOrNull
      }.getOrNull())
    }
    catch (e: Exception) {
      // Rethrowing lets coroutine cancellation propagate instead of being reported as a "network"
      // failure.
      if (e is CancellationException) throw e
      CallResult.Failure(code = "network", message = "No connection")
    }
  }
}
