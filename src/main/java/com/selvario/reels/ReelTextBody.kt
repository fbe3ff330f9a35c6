/*
 * Serializable text payload whose optional parentId defaults to null when omitted.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelTextBody(
    val text: String,
    val parentId: String? = null
)
