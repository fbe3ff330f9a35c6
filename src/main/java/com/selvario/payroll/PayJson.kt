package com.selvario.payroll

import kotlinx.serialization.json.Json

/** The payroll slice's own `Json` configuration. */
internal val payJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    isLenient = false
    encodeDefaults = true
}
