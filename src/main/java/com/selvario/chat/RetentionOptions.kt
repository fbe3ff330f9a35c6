package com.selvario.chat

/** Retention choices: duration in seconds paired with its label. */
object RetentionOptions {
    val All: List<Pair<Long, String>> = listOf(
        0L to "Off",
        86_400L to "24 hours",
        604_800L to "7 days",
        7_776_000L to "90 days"
    )
    /**
     * Any unlisted value, e.g. 3600, is labelled "Off", the same as 0.
     */
    fun labelFor(seconds: Long): String = All.firstOrNull { it.first == seconds }?.second ?: "Off"
}
