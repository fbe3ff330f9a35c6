package com.selvario.calls

sealed interface CallResult<out T> {
    data class Success<T>(val value: T) : CallResult<T>
    /**
     * Typed as Nothing, so one Failure fits any CallResult type.
     */
    data class Failure(
        val code: String,
        val message: String,
        val status: Int = 0,
        val into: String? = null,
        val canAsk: Boolean? = null,
    ) : CallResult<Nothing>
}
