package com.selvario.chat.office

/** The options for an office inquiry, and the code→label lookup used to display
 *  stored values. Unknown codes are shown as they are; a missing code as "". */
object OfficeOptions {

    /**
     * The first value in each pair is the stored code. Renaming a code leaves values already
     * stored under the old code unmatched, so they are shown raw.
     */
    val statusOptions = listOf(
        "new" to "New",
        "interested" to "Interested",
        "payment_pending" to "Payment pending",
        "enrolled" to "Enrolled",
        "lost" to "Lost",
    )

    val reasonOptions = listOf(
        "too_expensive" to "Too expensive",
        "other_institute" to "Chose another institute",
        "not_now" to "Not now",
        "not_reachable" to "Could not reach them",
        "other" to "Other",
    )

    val platformOptions = listOf(
        "last" to "The platform they last wrote on",
        "app_first" to "The app first, then WhatsApp",
        "smart" to "The app when they used it lately",
        "app" to "The app",
        "whatsapp" to "WhatsApp",
        "both" to "Both",
    )

    /**
     * The first pair with a matching code wins. For example, "lost" gives "Lost", "foo" gives
     * "foo", and null gives "".
     */
    fun statusLabel(s: String?): String = statusOptions.firstOrNull { it.first == s }?.second ?: s ?: ""
    fun reasonLabel(s: String?): String = reasonOptions.firstOrNull { it.first == s }?.second ?: s ?: ""
    fun platformLabel(s: String?): String = platformOptions.firstOrNull { it.first == s }?.second ?: s ?: ""
}
