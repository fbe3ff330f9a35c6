package com.selvario.staff

/** Suspending handler that ignores both arguments. */
suspend fun noOp(msg: String, type: String) {}
