/*
 * Repeat choices; the player state's hasNext reads only ALL among them.
 */
package com.selvario.audio

enum class RepeatMode { OFF, ALL, ONE }
