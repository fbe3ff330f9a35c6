/*
 * Serializable result holding one ok flag, which defaults to false when absent.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class GoodsDone(val ok: Boolean = false)
