/*
 * Serializable report payload: only reason is required, while note defaults to empty and seq to
 * null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ReportBody(val reason: String, val note: String = "", val seq: Long? = null)
