/*
 * Serializable button data whose defaults let absent JSON keys still decode.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ShellButton(
    val id: String = "",
    val label: String = "",
    val icon: String = "link",
    val link: AppLink = AppLink(),
)
