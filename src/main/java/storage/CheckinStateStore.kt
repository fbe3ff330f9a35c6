package storage

import com.selvario.models.CheckinState
import preferences.PreferenceStore

/** The last check-in's outcome, kept in the preference store so that it outlives the process. */
class CheckinStateStore(private val prefs: PreferenceStore) {
    fun loadState(): CheckinState? = prefs.getString("checkin_state")?.let { s -> CheckinState.entries.firstOrNull { it.name == s } }
    fun saveState(state: CheckinState) = prefs.putString("checkin_state", state.name)

    fun loadUserId(): String? = prefs.getString("checkin_user_id")
    fun saveUserId(userId: String) = prefs.putString("checkin_user_id", userId)

    fun loadReason(): String? = prefs.getString("checkin_reason")
    fun saveReason(reason: String) = prefs.putString("checkin_reason", reason)

    /** Epoch ms of the last verified check-in, 0 when none was saved. */
    fun loadVerifiedAt(): Long = prefs.getString("checkin_verified_at")?.toLongOrNull() ?: 0L
    fun saveVerifiedAt(at: Long) = prefs.putString("checkin_verified_at", at.toString())

    fun loadVerifiedVersion(): String? = prefs.getString("checkin_verified_version")
    fun saveVerifiedVersion(version: String) = prefs.putString("checkin_verified_version", version)

    fun saveSecLevel(level: String) = prefs.putString("checkin_sec_level", level)
}
