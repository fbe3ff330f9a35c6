package app.di2

import app.net.HttpQualifiers
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import org.koin.dsl.module
import preferences.PreferenceStore
import search2.ChatRepository
import search2.HttpSource
import search2.NetworkSource
import search2.PaymentSource
import search2.ReelsSource
import search2.SourceImpl
import settings.ApiSettings

/**
 * Each single is built once, on first request, and that instance is shared by everything that asks
 * for its type.
 */
val appModule = module {
    single {
        // The store is resolved once here, so every lambda below reads and writes through this
        // same instance.
        val prefs = get<PreferenceStore>()
        val playback = get<PlaybackController>()
        AudioRepository2(
            api = AudioApiClient(get(HttpQualifiers.defaultQualifier())),
            playerProvider = AudioPlayerProvider.create(),
            getResumeStateKey = {
                runCatching { prefs.getString("audio_resume_v1") }.getOrNull()
                    ?.ifBlank { null }
            },
            getAudioResumeEnabled = { state -> prefs.putString("audio_resume_v1", state) },
        // In these lambdas a failed or blank read gives null, except user_role, where a blank
        // value is passed through as an empty string.
        StaffViewModel(
            api = StaffApi(get(HttpQualifiers.defaultQualifier())),
            nowEpochSeconds = { currentTimeZoneOffsetHours() },
            getPref = { key ->
                runCatching { prefs.getString(key) }.getOrNull()
            onStaffSync = { key, value -> prefs.putString(key, value) },
            getCurrentStudentId = {
                runCatching { prefs.getString("student_id") }.getOrNull()
                    ?.ifBlank { null }
            },
            onPlacePlay = { classId, moduleId, isRecorded ->
                playback.savePlace(classId, moduleId, isRecorded)
            }
            getCurrentUserRole = { runCatching { prefs.getString("user_role") }.getOrNull() }
        )
    }

    single { PaymentSource(get(HttpQualifiers.defaultQualifier()), get<ApiSettings>()) }
    // Only this source gets the client under the source qualifier.
    single { HttpSource(get(HttpQualifiers.sourceQualifier())) }
    // The unqualified get() is resolved by the parameter type.
    single { NetworkSource(get(HttpQualifiers.defaultQualifier()), get()) }

    single { ReelsSource(get(HttpQualifiers.defaultQualifier()), get()) }
    single { SourceImpl(get(HttpQualifiers.defaultQualifier()), get()) }
}
