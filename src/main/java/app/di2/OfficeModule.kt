/*
 * Registers two singletons on the client under HttpQualifiers.defaultQualifier(): the staff office
 * chat store, stopped when Koin closes, and the AI chat session. The office store wraps a second
 * ChatApiClient aimed at the office chat path and holds the main ChatStore singleton. It keeps the
 * office account id in the preference store.
 */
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
import org.koin.dsl.onClose
import preferences.PreferenceStore

/** The office inbox for staff (stopped with Koin) and the AI assistant. */
val officeModule = module {
    // ── OFFICE CHAT ───────────────────────────────────────────────────────
    single {
        val prefs = get<PreferenceStore>()

        // Reads a preference; a failed read counts as missing.
        fun readPref(key: String): String? =
            runCatching { prefs.getString(key) }.getOrNull()
                ?.ifBlank { null }

        // This ChatApiClient is separate from the chat module's; baseUrl points its calls under
        // v1/app/chat/office/.
        OfficeChatStore(
            officeChatApi = ChatApiClient(
                httpClient = get<HttpClient>(HttpQualifiers.defaultQualifier()),
                transferClient = HttpClient {
                    // A new transfer client with the chat module's limits: 180 s for the whole
                    // request, 30 s to connect, 60 s of socket silence.
                    install(HttpTimeout) {
                        requestTimeoutMillis = 180000L
                        connectTimeoutMillis = 30000L
                        socketTimeoutMillis = 60000L
                    }
                },
                baseUrl = "v1/app/chat/office/"
            ),
            officeApi = OfficeApiClient(get(HttpQualifiers.defaultQualifier())),
            chatStore = get(),
            fileStore = ChatFileStore(),
            getOfficeAccountId = { readPref("office_account_id") },
            saveOfficeAccountId = { accountId -> prefs.putString("office_account_id", accountId) }
        )
    } onClose { it?.stop() }

    // ── CHAT AI ───────────────────────────────────────────────────────────
    single {
        // cacheKeyProvider reads student_id on every call, so the AI cache key follows whoever is
        // signed in; a failed or blank read gives null.
        ChatAiSession(
            aiApi = HttpAiChatService(get(HttpQualifiers.defaultQualifier())),
            cacheStore = ChatFileStore(),
            cacheKeyProvider = {
                runCatching { get<PreferenceStore>().getString("student_id") }.getOrNull()
                    ?.ifBlank { null }
            }
        )
    }
}
