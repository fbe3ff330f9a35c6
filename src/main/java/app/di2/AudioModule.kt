/*
 * Registers the audio store and the playback controller as singletons. createAudioManager resolves
 * the store so that the controller's listening progress lands in it. Both take the student id from
 * student_id and treat a failed or blank read as none.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package app.di2

import app.net.HttpQualifiers
import app.net.httpClientQualifier
import com.selvario.audio.AudioApiClient
import com.selvario.audio.AudioPlayerProvider
import com.selvario.audio.AudioStore
import com.selvario.audio.PlaybackController
import io.ktor.client.HttpClient
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.koin.core.scope.Scope
import org.koin.dsl.module
import preferences.PreferenceStore

/** Audio courses: the cross-screen audio state and the playback queue. */
val audioModule = module {
        // readStored turns a missing key, a blank value and any Throwable into null, so a failed
        // read looks like nothing stored.
        single {
            val prefs = get<PreferenceStore>()
            AudioStore(
                remote           = AudioApiClient(get<HttpClient>(httpClientQualifier())),
                readStored       = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                writeStored      = { key, value -> prefs.putString(key, value) },
                sessionSuffix    = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            )
        }

        // Only the Koin scope is passed, so the controller gets the default main-dispatcher scope,
        // the system clock and real delay.
        single<PlaybackController> {
            createAudioManager(this)
        }
}

/**
 * The playback queue over the app's preferences: the resume state is kept under
 * `audio_resume_v1` for the signed-in student, and listening positions go to [AudioStore].
 * [scope], [clock] and [delayer] are the controller's own defaults; tests pass virtual ones.
 */
fun createAudioManager(
    koin: Scope,
    scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main.immediate),
    clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    delayer: suspend (Long) -> Unit = { delay(it) },
): PlaybackController = with(koin) {
        val prefs = get<PreferenceStore>()
        // Resolving AudioStore here creates that singleton first if nothing has asked for it yet.
        val audio = get<AudioStore>()
        // The controller builds its own AudioApiClient on the client under
        // HttpQualifiers.defaultQualifier(), separate from the one AudioStore holds on
        // httpClientQualifier().
        PlaybackController(
            repository = AudioApiClient(get(HttpQualifiers.defaultQualifier())),
            player = AudioPlayerProvider.getPlayer(),
            scope = scope, clock = clock, delayer = delayer,
            savedStateProvider = {
                runCatching { prefs.getString("audio_resume_v1") }.getOrNull()
                    ?.ifBlank { null }
            },
            stateSaver = { state -> prefs.putString("audio_resume_v1", state) },
            userIdProvider = {
                runCatching { prefs.getString("student_id") }.getOrNull()
                    ?.ifBlank { null }
            },
            progressReporter = { trackId, sec, done ->
                audio.savePlace(trackId, sec, done)
            }
        )
}
