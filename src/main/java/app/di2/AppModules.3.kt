package app.di2

import app.net.HttpQualifiers
import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatFileStore
import com.selvario.chat.office.OfficeApiClient
import com.selvario.chat.office.OfficeChatStore
import com.selvario.chat.ai.ChatAiSession
import com.selvario.chat.ai.HttpAiChatService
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

    // ── OFFICE CHAT ───────────────────────────────────────────────────────
    single {
        // The participant and message repositories come from the shared ChatRepository, so
        // CallManager2 works on the same data.
        val prefs = get<PreferenceStore>()
        val chatRepo = get<ChatRepository>()

        // Reads a preference; a failed read counts as missing.
        fun readPref(key: String): String? =
            runCatching { prefs.getString(key) }.getOrNull()
                ?.ifBlank { null }

        // ChatFileStore is created here and is not shared with the one given to ChatAiSession.
        OfficeChatStore(
            officeChatApi = ChatApiClient(
                httpClient = get<HttpClient>(HttpQualifiers.defaultQualifier()),
                formClient = HttpClient {
                    // Form requests use their own client rather than the default one. A request
                    // may run 180000 ms (3 minutes) in total, must connect within 30000 ms (30 s),
                    // and may wait up to 60000 ms (60 s) between socket reads.
                    install(HttpTimeout) {
                        requestTimeoutMillis = 180000L
                        connectTimeoutMillis = 30000L
                        socketTimeoutMillis = 60000L
                    }
                },
                baseUrl = "v1/app/chat/office/"
            ),
            officeApi = OfficeApiClient(get(HttpQualifiers.defaultQualifier())),
            participantRepo = chatRepo.participants(),
            messageRepo = chatRepo.messages(),
            fileStore = ChatFileStore(),
            getCurrentRole = { readPref("user_role") },
            getCurrentStudentId = { readPref("student_id") },
            getOfficeAccountId = { readPref("office_account_id") },
            onStaffListSync = { accountId -> prefs.putString("office_account_id", accountId) }
        )
    }

    // ── CHAT AI ───────────────────────────────────────────────────────────
    single {
        // PreferenceStore is resolved again each time the student id is read, not captured when
        // the session is built.
        ChatAiSession(
            aiService = HttpAiChatService(get(HttpQualifiers.defaultQualifier())),
            fileStore = ChatFileStore(),
            getCurrentStudentId = {
                runCatching { get<PreferenceStore>().getString("student_id") }.getOrNull()
                    ?.ifBlank { null }
            }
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
