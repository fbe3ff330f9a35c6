package com.selvario.models

/** An error to show: a short title and the message. */
data class ErrorData(val title: String?, val message: String)
