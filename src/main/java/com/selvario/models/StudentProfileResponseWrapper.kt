package com.selvario.models

import kotlinx.serialization.Serializable

/** The student profile response. */
@Serializable
data class StudentProfileResponseWrapper(val data: StudentProfileData? = null)
