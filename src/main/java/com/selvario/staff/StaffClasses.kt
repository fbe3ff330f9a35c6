/*
 * Serializable wrapper holding StaffClass records; an absent items key decodes to an empty list.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffClasses(val items: List<StaffClass> = emptyList())
