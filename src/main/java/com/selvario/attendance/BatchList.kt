/*
 * Wraps batches in a serializable list; a missing items field decodes as an empty list.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class BatchList(val items: List<Batch> = emptyList())
