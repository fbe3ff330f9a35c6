package com.selvario.home.navigation

// Route for staff pages — page, optional id, optional title
@kotlinx.serialization.Serializable
data class StaffRoute(
    val page: String,
    val id: String? = null,
    val title: String? = null
)
