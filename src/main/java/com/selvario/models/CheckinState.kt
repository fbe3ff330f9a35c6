/*
 * Defines five check-in states, serialized by their constant names, such as Pending.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
enum class CheckinState { Idle, Pending, InProgress, Verified, Failed }
