package com.selvario.chat.office

import com.selvario.chat.ChatLead
import kotlinx.serialization.Serializable

@Serializable
public data class OfficeLeadResult(val lead: ChatLead? = null) {
    /**
     * The empty companion lets extension functions be declared on OfficeLeadResult itself.
     */
    public companion object
}
