package com.selvario.chat.office

import kotlinx.serialization.Serializable

/** Body carrying the quiet flag and an optional until value. */
@Serializable data class QuietBody(val quiet: Boolean, val until: String? = null)
