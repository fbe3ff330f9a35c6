package com.selvario.chat.office

import kotlinx.coroutines.flow.FlowCollector

/** Passes on each notes list cut to the notes of one conversation ([key]). */
internal class ConversationNotesCollector(
    private val downstream: FlowCollector<List<OfficeNote>>,
    private val key: String,
) : FlowCollector<List<OfficeNote>> {
    override suspend fun emit(value: List<OfficeNote>) {
        downstream.emit(value.filter { it.conversationId == key })
    }
}
