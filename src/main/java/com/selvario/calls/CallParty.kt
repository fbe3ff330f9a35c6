package com.selvario.calls

import kotlinx.serialization.Serializable

/**
 * One participant in a call. Identity = [userId]; [phone] and [agent] are optional.
 * [office] marks whether this party is an office member.
 */
@Serializable
data class CallParty(
    val userId: String? = null,
    val name: String = "",
    /** Display role/title, when known. */
    val role: String? = null,
    val avatar: String? = null,
    val office: Boolean = false,
    val phone: String? = null,
    val agent: CallAgent? = null,
) {
    /**
     * Empty so extensions on CallParty.Companion can be called as CallParty.x(); serializer() also
     * lands here.
     */
    companion object
}
