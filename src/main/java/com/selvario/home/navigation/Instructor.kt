package com.selvario.home.navigation

import kotlinx.serialization.Serializable

// Instructor Route Object
@Serializable
data class Instructor(val instructorId: String)
