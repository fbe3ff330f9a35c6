package com.selvario.accounts

/** Load state of one value, with its loading, failure and staleness flags. */
data class AccLoad<T>(
    val value: T? = null,
    val kept: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val stale: Boolean = false,
    val message: String? = null,
)
