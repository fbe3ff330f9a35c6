/*
 * Serializable navigation argument holding optional course id, slug and product type.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Payment(val courseId: String? = null, val courseSlug: String? = null, val productType: String? = null)
