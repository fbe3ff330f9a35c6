/*
 * Serializable wrapper around one required text value; decoding fails when it is absent.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class ProblemBody(val text: String)
