package audio

import api.ApiResult
import app.di2.createAudioManager
import com.selvario.audio.AudioPlayerProvider
import com.selvario.audio.AudioStore
import com.selvario.audio.AudioTrack
import com.selvario.audio.PlaybackController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.koin.core.qualifier.named
import org.koin.dsl.module
import stubs.StubAudioPlayer
import testsupport.TestApp

/**
 * The start's PlaybackController definition, loaded again over virtual time: the controller, its
 * timers and the stand-in engine run on one test scheduler; server calls are real.
 */
class VirtualPlayback(val app: TestApp) {
    val scheduler = TestCoroutineScheduler()
    val scope = CoroutineScope(StandardTestDispatcher(scheduler))
    val player = StubAudioPlayer(scope)

    init {
        AudioPlayerProvider.setProvider { player }
        app.koin.loadModules(listOf(module {
            single { createAudioManager(this, scope, clock = ::now) }
            factory(named("later")) { createAudioManager(this, scope, clock = ::now) }
        }), allowOverride = true)
    }

    val controller: PlaybackController = app.get()

    /** Virtual wall-clock time (a plausible epoch, not 0). */
    fun now() = 1_700_000_000_000L + scheduler.currentTime

    /** A controller as a later run of the app would build it (same preferences). */
    fun another(): PlaybackController = app.koin.get(named("later"))

    /** Runs what is due now until [cond] holds (server answers arrive in real time). */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            scheduler.runCurrent()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    fun advance(ms: Long) {
        scheduler.advanceTimeBy(ms); scheduler.runCurrent()
    }

    fun loaded(id: String) = until { controller.state.value.let { !it.loading && it.currentTrack?.id == id } && player.media?.id == id }

    /** The track as the server now holds it for the signed-in user. */
    fun server(id: String): AudioTrack = runBlocking {
        (app.get<AudioStore>().fetchItem(id) as ApiResult.Success).value.track!!
    }

    fun parts(bookId: String): List<AudioTrack> = runBlocking {
        (app.get<AudioStore>().fetchBook(bookId, null) as ApiResult.Success).value.parts
    }
}
