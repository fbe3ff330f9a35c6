package app.di2

import com.selvario.attendance.AttendanceApi2
import com.selvario.attendance.AttendanceViewModel
import com.selvario.audio.AudioApiClient
import com.selvario.audio.AudioRepository2
import com.selvario.hr.ApiClient
import com.selvario.hr.CalendarRepository
import com.selvario.hr.HrRemoteService
import com.selvario.hr.HrRepository
import com.selvario.payroll.PayrollApiClient
import com.selvario.payroll.PayrollStore
import app.net.httpClientQualifier
import preferences.PreferenceStore
import io.ktor.client.HttpClient
import org.koin.dsl.module

object AppModules {
    /**
     * The definitions for this module come from registerDefinitions, which receives the module DSL
     * receiver.
     */
    private val appModule = module { registerDefinitions(this) }
    private val hrModule = module {
        single {
            val prefs = get<PreferenceStore>()
            // The wiring is the same as GoodsRepository. Only the API client type and the
            // jwtFetcher differ between modules.
            CalendarRepository(
                api              = ApiClient(get<HttpClient>(httpClientQualifier())),
                getSetting       = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                jwtFetcher       = hrFetcher(prefs),
                studentIdFetcher = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            )
        }
    }
    private val hrLeaveModule = module {
        single {
            val prefs = get<PreferenceStore>()
            HrRepository(
                remote           = HrRemoteService(get<HttpClient>(httpClientQualifier())),
                getSetting       = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                jwtFetcher       = hrLeaveFetcher(prefs),
                studentIdFetcher = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            )
        }
    }
    private val payrollModule = module {
        single {
            val prefs = get<PreferenceStore>()
            // All modules read the student id from the same "student_id" key, so a change to that
            // key has to be made in every module.
            PayrollStore(
                api              = PayrollApiClient(get<HttpClient>(httpClientQualifier())),
                getSetting       = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                jwtFetcher       = payrollFetcher(prefs),
                studentIdFetcher = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            )
        }
    }
    private val attendanceModule = module {
        single {
            val prefs = get<PreferenceStore>()
            // This is registered as single, so one AttendanceViewModel instance is created lazily
            // and shared by every resolver in the Koin container.
            AttendanceViewModel(
                api              = AttendanceApi2(get<HttpClient>(httpClientQualifier())),
                getSetting       = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                jwtFetcher       = attendanceFetcher(prefs),
                studentIdFetcher = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            )
        }
    }
    private val audioModule = module {
        single {
            val prefs = get<PreferenceStore>()
            AudioRepository2(
                api              = AudioApiClient(get<HttpClient>(httpClientQualifier())),
                getSetting       = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                jwtFetcher       = audioFetcher(prefs),
                studentIdFetcher = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            )
        }
    }
}
