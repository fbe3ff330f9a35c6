package com.selvario.common.security

/**
 * Types of screen-capture events, each with the value used on the wire.
 */
enum class CaptureType(val wireValue: String) {
    /** A single-frame screenshot. */
    SCREENSHOT("screenshot"),

    /** The screen is being recorded. */
    SCREEN_RECORDING("screen_recording"),
}
