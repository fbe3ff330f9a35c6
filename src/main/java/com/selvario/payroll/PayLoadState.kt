package com.selvario.payroll

/** A value plus the load state that explains it. */
data class PayLoadState<T>(
    val value: T? = null,
    val kept: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val stale: Boolean = false,
    val message: String? = null,
)
