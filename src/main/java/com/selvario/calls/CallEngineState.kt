package com.selvario.calls

/** What the system call service reports about audio: the current route and the ones available. */
typealias CallEngineState = AudioRoutes
