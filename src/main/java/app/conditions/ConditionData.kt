/*
 * Pairs a condition's text with a validity flag that can change.
 */
package app.conditions

data class ConditionData(
    var isValid: Boolean,
    val condition: ConditionText,
)
