/*
 * Serializable course record: an id, with title decoding as empty when absent.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnCourse(
    val id           : String,
    val title        : String = ""
) {
    companion object
}
