/*
 * Serializable wrapper around a list of AccHead entries; the list is empty when absent from input.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

@Serializable
data class AccHeads(val items: List<AccHead> = emptyList())
