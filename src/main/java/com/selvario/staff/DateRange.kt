package com.selvario.staff

/** Quick date-range presets with their UI labels. */
enum class DateRange(val label: String) {
    /**
     * Labels are display text only; WEEK spans 7 days, MONTH the current month.
     */
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    WEEK("Last 7 days"),
    MONTH("This month"),
    LAST_MONTH("Last month"),
}
