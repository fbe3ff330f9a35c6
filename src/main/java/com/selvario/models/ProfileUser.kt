package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in student's profile with the devices the account is used on. */
@Serializable
data class ProfileUser(
    @SerialName("_id") val id: String? = null,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val role: String? = null,
    val devices: List<DeviceEntry>? = null,
)
