/*
 * A serializable data holder for one punch made of three strings.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx decoding accept input that omits any field.
 */
@Serializable
data class AttPunch(val at: String? = null, val dir: String? = null, val src: String = "")
