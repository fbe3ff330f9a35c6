/*
 * Builds the one call manager eagerly, while Koin starts. It gives the manager the chat store's
 * updates to read and a sender that writes over the chat realtime channel, and stops it when Koin
 * closes.
 */
package app.di2

import app.net.HttpQualifiers
import com.selvario.calls.CallApiClient
import com.selvario.calls.CallManager
import com.selvario.calls.CallServices
import com.selvario.chat.ChatStore
import org.koin.dsl.module
import org.koin.dsl.onClose
import preferences.PreferenceStore

/** Calls: one call manager, made at the start so it follows the chat store's realtime channel from then on. */
val callsModule = module {
    // ── CALL MANAGER ──────────────────────────────────────────────────────
    single(createdAtStart = true) {
        // Any preference read that throws or returns blank becomes null, for every key and the
        // student id alike.
        val prefs = get<PreferenceStore>()
        CallManager(
            api = CallApiClient(get(HttpQualifiers.defaultQualifier())),
            getPref = { key -> runCatching { prefs.getString(key) }.getOrNull()?.ifBlank { null } },
            putPref = { key, value -> prefs.putString(key, value) },
            getCurrentStudentId = { runCatching { prefs.getString("student_id") }.getOrNull()?.ifBlank { null } },
            appName = CallServices.appName,
            isDebug = { CallServices.debug }
        ).also { manager ->
            val chat = get<ChatStore>()
            // Because of createdAtStart, this runs inside startKoin, before AppStart calls
            // ChatStore.ensureRealtime.
            manager.start(chat.updates) { type, payload -> chat.sendRealtime(type, payload) }
        }
    } onClose { it?.stop() }
}
