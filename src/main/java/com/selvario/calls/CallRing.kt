/*
 * Models a serializable ring result; any field missing from the input decodes as ring false,
 * msLeft zero, and null reason, call, signal and ice.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallRing(
  val ring: Boolean = false,
  val reason: String? = null,
  val msLeft: Long = 0,
  val call: CallView? = null,
  val signal: CallSignalState? = null,
  val ice: IceConfig? = null,
)
