/*
 * Serializable wrapper carrying one required string, categoriesJson, with no default value.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SectionCategory(val categoriesJson: String)
