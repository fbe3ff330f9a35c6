package com.selvario.payroll

import kotlinx.serialization.json.Json

/** The payroll slice's own `Json` configuration. */
internal val payJson = Json {
    c(true)
    d(true)
    b(false)
    f(true)
}
