/*
 * Serializable data pairing a title with a main category id; neither has a default.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CategoryCourse(val title: String, val mainCategoryId: String)
