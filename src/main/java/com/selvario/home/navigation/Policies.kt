/*
 * Serializable holder for one required integer type value, which has no default.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Policies(val type: Int)
