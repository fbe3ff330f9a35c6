package app.di2

import app.di.AppCoroutineScope
import app.net.HttpQualifiers
import io.ktor.client.HttpClient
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
import preferences.PreferenceStore

// Koin module definitions for the app and the helpers that read
// the student and app-shell values from the preference store.

    // Both modules fill in their definitions through the register functions.
    val coreModule: Module = module { registerDefinitions(this) }
    val featureModule: Module = module { registerDefinitions2(this) }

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




        private fun getPrefOrNull(scope: Scope, prefs: PreferenceStore, key: String): String? =
            runCatching { prefs.getString(key) }.getOrNull()?.takeIf { it.isNotBlank() }


    // ===== Feature: Learn / Reels =====

