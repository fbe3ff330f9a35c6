package com.selvario.chat

/** Counts and progress of what is currently being sent. */
data class SendingNow(val items: Int = 0, val files: Int = 0, val progress: Float? = null)
