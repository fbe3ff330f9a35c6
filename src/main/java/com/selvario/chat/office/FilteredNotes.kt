/*
 * Routes each collection of the source note lists through a ConversationNotesCollector holding
 * key.
 */
package com.selvario.chat.office

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredNotes(
    private val source: Flow<List<OfficeNote>>,
    private val key: String,
) : Flow<List<OfficeNote>> {
    override suspend fun collect(collector: FlowCollector<List<OfficeNote>>) {
        // Each collect call builds its own wrapper.
        source.collect(ConversationNotesCollector(collector, key))
    }
}
