package integrity

import app.checkin.CheckinManager
import com.selvario.models.CheckinState
import org.koin.core.context.GlobalContext
import preferences.PreferenceStore

/** The startup gate's device check: a check-in unless the last verified one is still fresh. */
class DeviceChecks(private val manager: CheckinManager, private val prefs: PreferenceStore) {
    val failureReason: String? get() = manager.lastFailureReason

    suspend fun check(): CheckinState = manager.checkIfStale(prefs.getString("student_id"), "startup")

    /** The permissions the last verified check-in asked for. */
    fun requiredItems(): List<String> = manager.permissions.value

    companion object {
        fun current(): DeviceChecks = GlobalContext.get().get()
    }
}
