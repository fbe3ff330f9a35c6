package com.selvario.models

import kotlinx.serialization.Serializable

/** Asks for a note's access: the note and the device opening it. */
@Serializable
data class NoteRequest(
    val id: String,
    val deviceId: String,
    val deviceName: String,
    val imei: String,
    val platform: String,
)
