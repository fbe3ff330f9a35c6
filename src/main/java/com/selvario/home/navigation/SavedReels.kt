/*
 * Declares a stateless singleton that kotlinx.serialization encodes with no fields.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object SavedReels
