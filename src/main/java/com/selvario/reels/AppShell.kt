/*
 * Serializable shell settings whose absent fields decode as not custom, no nav buttons and a
 * default top bar.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class AppShell(
    val custom: Boolean = false,
    val nav: List<ShellButton> = emptyList(),
    val topBar: ShellTopBar = ShellTopBar()
)
