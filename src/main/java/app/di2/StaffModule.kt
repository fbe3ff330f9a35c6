package app.di2

import app.net.HttpQualifiers
import com.selvario.staff.StaffRepository
import com.selvario.staff.StaffViewModel
import java.util.TimeZone
import org.koin.dsl.module
import preferences.PreferenceStore

/** The staff view model, over the staff repository on the authenticated client. */
val staffModule = module {
    single {
        val prefs = get<PreferenceStore>()
        // In these lambdas a failed or blank read gives null, except user_role, where a blank
        // value is passed through as an empty string.
        StaffViewModel(
            repository = StaffRepository(get(HttpQualifiers.defaultQualifier())),
            // The time-zone offset in minutes.
            tzOffsetProvider = { TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000 },
            storageReader = { key ->
                runCatching { prefs.getString(key) }.getOrNull()
                    ?.ifBlank { null }
            },
            storageWriter = { key, value -> prefs.putString(key, value) },
            userKeyProvider = {
                runCatching { prefs.getString("student_id") }.getOrNull()
                    ?.ifBlank { null }
            },
            roleProvider = { runCatching { prefs.getString("user_role") }.getOrNull() }
        )
    }
}
