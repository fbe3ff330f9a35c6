/*
 * Serializable body holding one required flag, archived, with no default value.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveBody(val archived: Boolean)
