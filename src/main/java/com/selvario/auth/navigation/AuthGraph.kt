/*
 * A serializable singleton with no fields, which kotlinx.serialization can still encode.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
object AuthGraph
