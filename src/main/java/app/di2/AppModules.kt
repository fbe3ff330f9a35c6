package app.di2

import org.koin.core.scope.Scope
import preferences.PreferenceStore

// Koin module definitions for the app and the helpers that read
// the student and app-shell values from the preference store.
// Each feature's definitions are in its own file here (LearnModule.kt, ChatModule.kt, ...);
// app.AppStart loads them all.

private fun getPrefOrNull(scope: Scope, prefs: PreferenceStore, key: String): String? =
    runCatching { prefs.getString(key) }.getOrNull()?.takeIf { it.isNotBlank() }
