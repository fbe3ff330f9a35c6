/*
 * Serializable wrapper whose assignee is null when the field is absent.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatAssignee
import kotlinx.serialization.Serializable

@Serializable
data class OfficeAssigned(val assignedTo: ChatAssignee? = null)
