/*
 * Wraps the profile user inside the student profile response's data.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class StudentProfileData(val user: ProfileUser? = null)
