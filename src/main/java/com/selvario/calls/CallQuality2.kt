package com.selvario.calls

/**
 * Declared best to worst, so ordinal order ranks quality.
 */
enum class CallQuality2 { GOOD, FAIR, POOR }
