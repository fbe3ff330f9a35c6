package errors

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The code and the message to show for a failed call. */
data class MappedError(val code: String, val message: String)

/** Turns an error body or a thrown exception into the code and message the screens show. */
class ErrorMapper(private val json: Json = Json { ignoreUnknownKeys = true }) {
    fun fromBody(body: String): MappedError {
        val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
        val code = obj?.get("code")?.jsonPrimitive?.contentOrNull ?: "error"
        val message = obj?.get("message")?.jsonPrimitive?.contentOrNull ?: "Something went wrong"
        return MappedError(code, message)
    }

    fun fromException(exception: Exception): MappedError = MappedError("network", "No connection")
}
