/*
 * Orders chat items by message timestamp, descending, because second is compared against first.
 */
package com.selvario.chat

import java.util.Comparator

class TimestampComparator() : Comparator<ChatItem> {
    override fun compare(
        first: ChatItem,
        second: ChatItem
    ): Int {
        return compareValues(
            second.message.timestamp(),
            first.message.timestamp()
        )
    }
}
