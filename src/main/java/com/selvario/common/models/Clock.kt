package com.selvario.common.models

/** The wall clock, in epoch milliseconds. */
object Clock {
    fun now(): Long = System.currentTimeMillis()
}

fun currentTimeMillis(): Long = Clock.now()
