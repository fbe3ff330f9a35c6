/*
 * Six call states, declared from PREPARING through ACTIVE and RECONNECTING to ENDED.
 */
package com.selvario.calls

enum class CallState { PREPARING, OUTGOING, CONNECTING, ACTIVE, RECONNECTING, ENDED }
