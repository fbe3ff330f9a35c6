/*
 * Serializable holder that pairs a title with an item id; both are required and non-null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PdfViewer(val title: String, val itemId: String)
