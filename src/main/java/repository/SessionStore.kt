package repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import preferences.PreferenceStore

/** Who the saved token belongs to, as the server's status request reports it. */
@Serializable
data class SessionStatus(val id: String, val role: String, val name: String)

/** The signed-in session kept in the preference store. */
class SessionStore(private val prefs: PreferenceStore) {
    private val lock = Mutex()

    /** Keeps the session the server reported for the saved token. */
    suspend fun save(status: SessionStatus) = lock.withLock {
        prefs.putString("student_id", status.id)
        prefs.putString("user_role", status.role)
        prefs.putString("name", status.name)
    }

    /** Returns once a session being saved is in. */
    suspend fun awaitRefresh() = lock.withLock { }

    /** Forgets the signed-in session. */
    fun clearSession() {
        listOf("token", "student_id", "user_role", "name", "user_email", "phone_number", "image_uri").forEach { prefs.putString(it, null) }
    }
}
