package com.selvario.chat.office

/**
 * The cockpit fields written to a conversation in one
 * [OfficeApi.updateLead] call.
 *
 * @property stage The lead stage.
 * @property lostReason The reason the lead was lost.
 * @property followUpAt The follow-up reminder time.
 * @property clearFollowUp Wipes the reminder when true.
 * @property followUpNote The reminder's note.
 * @property interestedIn The product set, as pairs.
 */
data class LeadChange(
    val stage: String? = null,
    val lostReason: String? = null,
    val followUpAt: String? = null,
    val clearFollowUp: Boolean = false,
    val followUpNote: String? = null,
    val interestedIn: List<Pair<String, String>>? = null,
)
