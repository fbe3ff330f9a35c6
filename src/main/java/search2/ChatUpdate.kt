package search2

/** One thing the realtime channel says: it opened, it closed, or an event (type and JSON payload). */
sealed interface ChatUpdate {
    data object Ready : ChatUpdate
    data object Closed : ChatUpdate
    data class Event(val type: String, val payload: String) : ChatUpdate
}
