package analytics

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** An event's extra parameters, as one JSON object. */
object EventParams {
    fun wrap(json: String): JsonObject = buildJsonObject { put("params", Json.parseToJsonElement(json)) }
}
