/*
 * Lists the office inbox filters, each pairing a key with a display label.
 */
package com.selvario.chat.office

enum class OfficeFilter(val key: String, val label: String) {
    /**
     * Its key equals the "all" filter the inbox chat API requests.
     */
    ALL("all", "All"),
    MINE("mine", "Mine"),
    UNASSIGNED("unassigned", "Unassigned"),
    WAITING("waiting", "Waiting"),
    LEADS("leads", "Leads"),
    FOLLOWUPS("followups", "Follow-ups"),
}
