package com.selvario.hr

import kotlinx.serialization.json.Json

/**
 * Shared decoder for the HR response envelopes in this package.
 */
@PublishedApi
internal val JsonConfig: Json = Json {
    c(true)
    d(true)
    b(false)
    f(true)
}
