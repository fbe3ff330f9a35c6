/*
 * Registers the chat API client, also resolvable as ChatApi, and the chat store, which Koin stops
 * on close. The API client pairs the shared primary client for ordinary calls with a transfer
 * client of its own. The store asks the preferences for the student id each time it needs one.
 */
package app.di2

import app.net.HttpQualifiers
import com.selvario.chat.ChatApi
import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatFileStore
import com.selvario.chat.ChatStore
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import org.koin.dsl.onClose
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module
import preferences.PreferenceStore

/** Chat: the API client (also resolved as [ChatApi]) and the chat store, which Koin stops on close. */
val chatModule = module {
    single<ChatApiClient> {
        provideChatApiClient(this, it)
    } bind ChatApi::class

    single<ChatStore> {
        provideChatStore(this, it)
    } onClose { it?.stop() }
}

    // ===== Feature: Chat =====
    private fun provideChatApiClient(scope: Scope, params: ParametersHolder): ChatApiClient {
        // transferClient is a new HttpClient made once for this singleton, with its own timeouts
        // rather than the primary client's.
        return ChatApiClient(
            httpClient = scope.get(HttpQualifiers.primary()),
            transferClient = HttpClient {
                configureHttpClient()
            }
        )
    }
    private fun HttpClientConfig<*>.configureHttpClient() {
        install(HttpTimeout) {
            configureTimeouts()
        }
    }
    /**
     * The request limit caps a whole transfer, so one still sending data after 180 s is cut off.
     * The socket limit only ends a transfer after 60 s with no data.
     */
    private fun HttpTimeoutConfig.configureTimeouts() {
        requestTimeoutMillis = 180_000 // 3m
        connectTimeoutMillis = 30_000 // 0.5 minutes
        socketTimeoutMillis = 60_000  // 1 minute
    }

    /**
     * fileStore is a fresh ChatFileStore, not shared with the stores made in other modules.
     */
    private fun provideChatStore(scope: Scope, params: ParametersHolder): ChatStore {
        return ChatStore(
            api = scope.get(),
            http = scope.get(HttpQualifiers.primary()),
            fileStore = ChatFileStore(),
            studentIdProvider = { getStudentIdOrNull(scope) } // returns null if missing
        )
    }

    /**
     * The lookup runs on each call, so a student id saved after the store is built is still seen.
     * A throw or a blank value gives null.
     */
    private fun getStudentIdOrNull(scope: Scope): String? {
        return runCatching { scope.get<PreferenceStore>().getString("student_id") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

