package com.selvario.attendance

/** Callback that takes two strings and does nothing. */
private suspend fun noOpAction(first: String, second: String) {}
