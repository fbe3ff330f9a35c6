/*
 * Serializable payload holding one boolean flag, encoded under the key on.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable data class ReelOnBody(val on: Boolean)
