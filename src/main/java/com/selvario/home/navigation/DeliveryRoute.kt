/*
 * Serializable destination holding a page name, defaulting to "list", plus an optional id.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryRoute(val page: String = "list", val id: String? = null)
