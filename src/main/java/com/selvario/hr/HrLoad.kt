package com.selvario.hr

/**
 * The loading state for HR screens: the last data in [value] plus the
 * `loading`, `failed`, `stale` and `kept` flags and an optional [message].
 */
data class HrLoad<T>(
    val value: T? = null,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val stale: Boolean = false,
    val kept: Boolean = false,
    val message: String? = null,
)
