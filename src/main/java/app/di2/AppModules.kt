package app.di2

import app.di.AppCoroutineScope
import app.net.HttpQualifiers
import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatStore
import com.selvario.reels.ReelFeedController
import com.selvario.reels.ReelRepository
import com.selvario.widgets.WidgetRepository
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import office.OfficeService
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import search2.BulkRepository
import search2.ClientRepository
import search2.ContentRepository
import search2.DownloadRepository
import search2.HttpSyncRepository
import search2.MediaRepository
import search2.SessionRepository
import search2.TokenRepository
import search2.UserRepository
import preferences.PreferenceStore

// Koin module definitions for the app and the helpers that read
// the student and app-shell values from the preference store.

    // Both modules fill in their definitions through the register functions.
    val coreModule: Module = module { registerDefinitions(this) }
    val featureModule: Module = module { registerDefinitions2(this) }

private fun provideHttpRepository(scope:Scope, localized: ParametersHolder) =
    UserRepository(
        client = scope.get(HttpQualifiers.primary()),
        userHelper = scope.get()
    )

    private fun provideHttpSyncRepository(scope: Scope, localized: ParametersHolder) =
        HttpSyncRepository(client = scope.get(HttpQualifiers.primary()), second= scope.get(HttpQualifiers.secondary()), userHelper = scope.get())

    private fun provideClientRepository(scope: Scope, localized: ParametersHolder) =
        ClientRepository(
            client = scope.get(HttpQualifiers.primary()),
            userHelper = scope.get()
        )

    private fun provideDownloadRepository(scope: Scope, localized: ParametersHolder) =
    DownloadRepository(
        client = scope.get(HttpQualifiers.primary()),
        baseApi = scope.get(),
        userHelper = scope.get(),
        appScope = scope.get<AppCoroutineScope>()
    )

    private fun provideContentRepository(scope: Scope, localized: ParametersHolder) =
        ContentRepository(scope.get(HttpQualifiers.primary()), scope.get())

    private fun provideMediaRepository(scope: Scope, localized: ParametersHolder) =
        MediaRepository(scope.get(HttpQualifiers.primary()), scope.get())

    /**
     * The arguments are positional, so the primary client must come first and the secondary
     * second. PaymentRepository below follows the same order.
     */
    private fun provideBulkRepository(scope: Scope, localized: ParametersHolder) =
        BulkRepository(scope.get(HttpQualifiers.primary()), scope.get(HttpQualifiers.secondary()), scope.get())

    private fun provideSessionRepository(scope: Scope, localized: ParametersHolder) =
        SessionRepository(scope.get(HttpQualifiers.primary()), scope.get())

    /**
     * This resolves a SessionRepository, so that definition must be in a loaded module.
     */
    private fun provideOfficeService(scope: Scope, localized: ParametersHolder) =
        OfficeService(scope.get<SessionRepository>())

    private fun provideTokenRepository(scope: Scope, localized: ParametersHolder) =
        TokenRepository(scope.get(HttpQualifiers.primary()))

    // ===== Feature: Chat =====
    private fun provideHttpClientService(scope: Scope, localized: ParametersHolder): ChatApiClient {
        return ChatApiClient(
            client = scope.get(HttpQualifiers.primary()),
            aiClient = HttpClient {
                // This client is built here rather than resolved from the scope, so it does not
                // share the primary client's settings. It gets only the timeouts below, and a new
                // one is made each time this provider runs.
                configureHttpClient()
            }
        )
    }
    private fun HttpClientConfig<*>.configureHttpClient() {
        install(HttpTimeout) {
            configureTimeouts()
        }
    }
    private fun HttpTimeoutConfig.configureTimeouts() {
        // With Ktor's HttpTimeout, the request limit covers the whole call (180 s). Connect caps
        // opening the connection (30 s), and socket caps idle time between data packets (60 s).
        requestTimeoutMillis = 180_000 // 3m
        connectTimeoutMillis = 30_000 // 0.5 minutes
        socketTimeoutMillis = 60_000  // 1 minute
    }



        /**
         * Returns true only when the store resolves, the read succeeds and the value is not blank.
         * A thrown error counts as absent.
         */
        private fun isStudentIdPresent(scope: Scope): Boolean {
             return runCatching { scope.get<PreferenceStore>().getString("student_id") }
                .getOrNull().isNullOrBlank()
                .let { !it }
        }
        private fun getPrefOrNull(scope: Scope, prefs: PreferenceStore, key: String): String? =
            runCatching { prefs.getString(key) }.getOrNull()?.takeIf { it.isNotBlank() }

        private fun provideWidgetController(scope: Scope, localized: ParametersHolder): WidgetRepository {
            // hasStudentId is evaluated only when the repository calls it, not at construction.
            return WidgetRepository(
                sessionGate = scope.get(),
                userHelper = scope.get(),
                searchService = scope.get(),
                chatUseCases =scope.get(),
                hasStudentId = { isStudentIdPresent(scope) }     // <- just a boolean getter
            )
        }

    private fun provideChatStore(scope: Scope, localized: ParametersHolder): ChatStore {
        return ChatStore(
            api = scope.get(),
            tokenRepository = scope.get(),
            studentIdProvider = { getStudentIdOrNull(scope) } // returns null if missing
        )
    }

    /**
     * Keep the same rule as isStudentIdPresent and getStudentIdOrNullFromPrefs: a failed read or a
     * blank value gives null. The store is resolved on every call, so later changes are seen.
     */
    private fun getStudentIdOrNull(scope: Scope): String? {
        return runCatching { scope.get<PreferenceStore>().getString("student_id") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    // ===== Feature: Learn / Reels =====

    private fun provideReelsController(scope: Scope, localized: ParametersHolder): ReelFeedController {
        // The store is resolved once, when the provider runs. If that fails the provider throws,
        // whereas the runCatching in the helpers only covers the later reads.
        val prefs = scope.get<PreferenceStore>()
        val client = scope.get<HttpClient>(HttpQualifiers.primary())
        val repo = ReelRepository(client)
        // These lambdas read prefs on each call, so the controller sees ids saved after it was
        // built.
        val getShellId: () -> String? = { getAppShellId(scope,prefs) }
        val getStudentIdProvider: () -> String? = { getStudentIdOrNullFromPrefs(scope,prefs) }
        return ReelFeedController(
            repository = repo,
            shellIdProvider = getShellId,
            onUserAnswered = FeedAnswerCallback(prefs),
            studentIdProvider = getStudentIdProvider
        )
    }

/** Reads the student id directly from prefs. */
private fun getStudentIdOrNullFromPrefs(scope:Scope,prefs: PreferenceStore): String? =
    runCatching { prefs.getString("student_id") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }

/** Reads the app shell id directly from prefs. */
private fun getAppShellId(scope: Scope ,prefs: PreferenceStore): String? =
    runCatching { prefs.getString("app_shell_v1") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
