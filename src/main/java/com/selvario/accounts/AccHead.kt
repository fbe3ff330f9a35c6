/*
 * Serializable id-and-name pair; the defaults let decoding succeed when either field is absent.
 */
package com.selvario.accounts

import kotlinx.serialization.Serializable

@Serializable
data class AccHead(val id: String = "", val name: String = "")
