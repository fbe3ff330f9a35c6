package com.selvario.home.navigation

import kotlinx.serialization.Serializable

// HTML Viewer Route Object
@Serializable
data class HtmlViewer(
    val title: String? = null,
    val html: String? = null
)
