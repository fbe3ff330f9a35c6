package com.selvario.accounts

import kotlinx.serialization.json.Json

/**
 * One configuration shared by every response decode in this package.
 */
internal val JSON: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    coerceInputValues = true
}

/** The same configuration under the names its callers use. */
internal object JsonConfig {
    val JSON: Json = com.selvario.accounts.JSON
    val json: Json = JSON
}
