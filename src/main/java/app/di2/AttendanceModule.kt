/*
 * Registers one app-wide attendance view model over the attendance API on the client under
 * httpClientQualifier(), with its caches and signed-in student read from the shared preference
 * store.
 */
package app.di2

import app.di.AppCoroutineScope
import app.net.httpClientQualifier
import com.selvario.attendance.AttendanceRepository
import com.selvario.attendance.AttendanceViewModel
import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import preferences.PreferenceStore

val attendanceModule = module {
    single<AttendanceViewModel> {
        provideAttendanceViewModel(this, it)
    }
}

/** Caches go to the preference store under the view model's "att:<login>:<slice>" keys. */
private fun provideAttendanceViewModel(scope: Scope, params: ParametersHolder): AttendanceViewModel =
    with(scope) {
        // prefs is resolved once and captured by the lambdas below; a read that throws or gives a
        // blank value becomes null, so it looks like no cache or no student.
        val prefs = get<PreferenceStore>()
        // The view model runs on AppCoroutineScope, which AppStart.stop cancels before Koin stops.
        AttendanceViewModel(
            repository       = AttendanceRepository(get<HttpClient>(httpClientQualifier())),
            scope            = get<AppCoroutineScope>(),
            clock            = { System.currentTimeMillis() },
            cacheReader      = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            cacheWriter      = { key, value -> prefs.putString(key, value) },
            userKeyProvider  = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
        )
    }
