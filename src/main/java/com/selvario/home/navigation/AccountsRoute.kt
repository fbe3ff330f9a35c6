/*
 * Serializable route holding a page, default "claims", and an id that defaults to null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AccountsRoute(val page: String = "claims", val id: String? = null)
