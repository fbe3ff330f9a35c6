/*
 * Serializable top-bar settings: off unless on is sent, and every absent field takes its default.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ShellTopBar(
    val on: Boolean = false,
    val avatar: Boolean = true,
    val greeting: String = "Hi, {name}",
    val subtitle: String = "",
    val buttons: List<ShellButton> = emptyList(),
)
