/*
 * Groups a title, message and dismiss label with an optional course button text.
 */
package com.selvario.audio

data class AudioDeniedWords(
    val title: String,
    val message: String,
    val courseButton: String?,
    val dismiss: String,
)
