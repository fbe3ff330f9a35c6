/*
 * Serializable navigation argument carrying only the id of the test being taken.
 */
package com.selvario.home.navigation

@kotlinx.serialization.Serializable
data class SubjectiveTestTaking(val testId: String)
