/*
 * Three quality grades, declared from GOOD through FAIR to POOR.
 */
package com.selvario.calls

enum class CallQualityLevel { GOOD, FAIR, POOR }
