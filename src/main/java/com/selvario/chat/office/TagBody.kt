package com.selvario.chat.office

import kotlinx.serialization.Serializable

/** Body carrying a tag's name and color. */
@Serializable data class TagBody(val name: String, val color: String)
