/*
 * Wraps the display text of a condition.
 */
package app.conditions

data class ConditionText(
    val text: String,
)
