/*
 * Serializable record of three required strings, title, itemId and attemptId, none with defaults.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SolutionVideoViewer(val title: String, val itemId:String, val attemptId:String)
