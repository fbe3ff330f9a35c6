/*
 * Serializable button data where every field defaults to null when absent, and id is read from and
 * written to the "_id" key.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InfoCardButtonData(
    @SerialName("_id")
    val id: String? = null,
    val label: String? = null,
    val icon: String? = null,
    val clickType: String? = null,
    val value: String? = null
)
