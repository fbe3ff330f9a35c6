package com.selvario.chat.office

import kotlinx.serialization.Serializable

/** Body carrying the paused flag. */
@Serializable data class PausedBody(val paused: Boolean)
