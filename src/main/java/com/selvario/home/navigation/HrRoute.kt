/*
 * Serializable route value; page defaults to "calendar" and id to null when omitted.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class HrRoute(val page: String = "calendar", val id: String? = null)
