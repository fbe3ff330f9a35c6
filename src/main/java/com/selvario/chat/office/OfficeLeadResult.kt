/*
 * Serializable wrapper holding one optional lead, null when absent from input.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatLead
import kotlinx.serialization.Serializable

@Serializable
data class OfficeLeadResult(val lead: ChatLead? = null)
