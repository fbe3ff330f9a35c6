package app.di2

import app.net.HttpQualifiers
import com.selvario.reels.ReelFeedController
import com.selvario.reels.ReelRepository
import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import preferences.PreferenceStore

// Koin definitions for the reels feature: the feed controller over the reel API, with the
// app-shell cache ("app_shell_v1") and the account key ("student_id") read from the preference store.

val reelsModule = module {
    single<ReelFeedController> {
        provideReelsController(this, it)
    }
}

    private fun provideReelsController(scope: Scope, params: ParametersHolder): ReelFeedController {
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
            cachedShellProvider = getShellId,
            cacheWriter = { prefs.putString("app_shell_v1", it) },
            accountKeyProvider = getStudentIdProvider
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
