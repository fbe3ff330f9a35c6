package com.selvario.calls

/** Typed failure with a machine-readable [code]; the message falls back to the code. */
class CallException(val code: String, message: String? = null) : Exception(message ?: code)
