package com.selvario.models

import kotlinx.serialization.Serializable

/** A device the user's account has been used on. */
@Serializable
data class DeviceEntry(
    val deviceId: String? = null,
    val deviceName: String? = null,
    val platform: String? = null,
    val lastSeenAt: String? = null,
)
