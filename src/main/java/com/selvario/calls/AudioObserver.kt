package com.selvario.calls

/** Receives the system call service's audio status, target, errors and route changes. */
interface AudioObserver {
    fun onStatus(status: String)
    fun onTarget(target: String)
    fun onError(code: String, message: String)
    fun onRoute(route: AudioRoute)
}
