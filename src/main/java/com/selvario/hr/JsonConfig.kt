package com.selvario.hr

import kotlinx.serialization.json.Json

/**
 * Shared decoder for the HR response envelopes in this package.
 */
@PublishedApi
internal object JsonConfig {
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = false
        encodeDefaults = true
    }
}

/** The same decoder under the name the calendar and HR clients use. */
internal val hrJson: Json get() = JsonConfig.json
