/*
 * Sorts chat summaries by lastMessageAt in descending string order; a null becomes an empty string
 * and sorts after any non-empty value.
 */
package com.selvario.chat

import java.util.Comparator

class LastMessageAtComparator() : Comparator<ChatSummary> {
    override fun compare(
        first: ChatSummary,
        second: ChatSummary
    ): Int {
        return compareValues(
            second.lastMessageAt ?: "",
            first.lastMessageAt ?: ""
        )
    }
}
