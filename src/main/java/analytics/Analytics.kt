package analytics

import java.util.concurrent.ConcurrentHashMap

/** User properties for analytics, kept in memory: no analytics service is wired on the desktop. */
class Analytics private constructor() {
    val userProperties = ConcurrentHashMap<String, String>()

    @Volatile
    var checkedIn = false
        private set

    fun setUserProperty(key: String, value: String) {
        userProperties[key] = value
    }

    fun setCheckedIn(value: Boolean) {
        checkedIn = value
    }

    companion object {
        val instance = Analytics()
    }
}
