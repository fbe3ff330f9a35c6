/*
 * Serializable reference whose four fields default to empty strings, so each may be absent when
 * decoded.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrRef(val id: String = "", val name: String = "", val code: String = "", val photo: String = "")
