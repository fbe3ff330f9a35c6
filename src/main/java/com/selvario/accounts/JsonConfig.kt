package com.selvario.accounts

import kotlinx.serialization.json.Json

/**
 * One configuration shared by every response decode in this package.
 */
internal val JSON: Json = Json {
    c(true)
    d(true)
    b(false)
    f(true)
}
