package tracking

/** Analytics events waiting to be sent. No analytics service is wired on the desktop, so a flush only empties the queue. */
class Tracker private constructor() {
    private val pending = mutableListOf<String>()

    @Synchronized
    fun add(event: String) {
        pending += event
    }

    @Synchronized
    fun pending(): List<String> = pending.toList()

    @Synchronized
    fun flush() {
        pending.clear()
    }

    companion object {
        private val tracker = Tracker()
        fun getInstance(): Tracker = tracker
    }
}
