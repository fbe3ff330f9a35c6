package app.di2

import app.net.httpClientQualifier
import com.selvario.hr.CalendarApiClient
import com.selvario.hr.CalendarRepository
import com.selvario.hr.HrRemoteService
import com.selvario.hr.HrRepository
import com.selvario.payroll.PayrollApiClient
import com.selvario.payroll.PayrollStore
import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import preferences.PreferenceStore

/** The HR calendar. */
val hrModule = module {
    single<CalendarRepository> {
        provideCalendarRepository(this, it)
    }
}

/** HR self-service: profile, team, documents, requests and approvals. */
val hrLeaveModule = module {
    single<HrRepository> {
        provideHrLeaveRepository(this, it)
    }
}

/** Payslips, incentive, teaching pay and advances. */
val payrollModule = module {
    single<PayrollStore> {
        providePayrollRepository(this, it)
    }
}

/**
 * Each store builds its own API client, but all of them take the HttpClient resolved under
 * httpClientQualifier(). Their caches live in the preference store, keyed per signed-in user.
 */
private fun provideCalendarRepository(scope: Scope, params: ParametersHolder): CalendarRepository = with(scope) {
    val prefs = get<PreferenceStore>()
    // The wiring is the same as GoodsRepository. Only the API client type and the
    // cache writer differ between modules.
    CalendarRepository(
        remote           = CalendarApiClient(get<HttpClient>(httpClientQualifier())),
        cacheReader      = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
        cacheWriter      = hrCacheWriter(prefs),
        ownerKey         = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
    )
}

private fun provideHrLeaveRepository(scope: Scope, params: ParametersHolder): HrRepository = with(scope) {
    val prefs = get<PreferenceStore>()
    HrRepository(
        api                = HrRemoteService(get<HttpClient>(httpClientQualifier())),
        cacheReader        = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
        cacheWriter        = hrLeaveCacheWriter(prefs),
        sessionKeyProvider = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
    )
}

private fun providePayrollRepository(scope: Scope, params: ParametersHolder): PayrollStore = with(scope) {
    val prefs = get<PreferenceStore>()
    // All modules read the student id from the same "student_id" key, so a change to that
    // key has to be made in every module.
    PayrollStore(
        api              = PayrollApiClient(get<HttpClient>(httpClientQualifier())),
        reader           = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
        writer           = payrollCacheWriter(prefs),
        userIdProvider   = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
    )
}

/** The cache writers: each stores the text under its key; a blank text is read back as no cache. */
private fun hrCacheWriter(prefs: PreferenceStore): suspend (String, String) -> Unit = { key, value -> prefs.putString(key, value) }
private fun hrLeaveCacheWriter(prefs: PreferenceStore): suspend (String, String?) -> Unit = { key, value -> prefs.putString(key, value) }
private fun payrollCacheWriter(prefs: PreferenceStore): suspend (String, String) -> Unit = { key, value -> prefs.putString(key, value) }
