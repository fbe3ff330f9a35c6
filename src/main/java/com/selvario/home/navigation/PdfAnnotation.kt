/*
 * Serializable holder for a single PDF URL string, which is required and has no default.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PdfAnnotation(val pdfUrl: String)
