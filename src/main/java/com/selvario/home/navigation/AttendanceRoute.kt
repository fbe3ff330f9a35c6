/*
 * Serializable route holding a page, default "mine", and an id that defaults to null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceRoute(val page: String = "mine", val id: String? = null)
