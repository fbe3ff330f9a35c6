/*
 * Serializable holder of a single paused flag; a missing field decodes as false.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable data class OfficePaused(val paused: Boolean = false)
