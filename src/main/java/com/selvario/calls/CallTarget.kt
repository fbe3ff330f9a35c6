package com.selvario.calls

/**
 * Who a call goes to: a user in a conversation, or the office.
 */
data class CallTarget(
    val userId: String? = null,
    val conversationId: String? = null,
    val name: String = "",
    val avatar: String? = null,
    val channel: String = "app",
    val office: Boolean = false,
)
