package com.selvario.reels

/** Handler that ignores the string it receives. */
internal val noOpStringHandler: suspend (String) -> Unit = {}
