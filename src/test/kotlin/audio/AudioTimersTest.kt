/*
 * Tests the sleep timer and progress reporting of the playback controller under virtual time. The
 * first test fades and then pauses on a one-minute timer and afterwards stops at the end of the
 * current track. The second checks when progress batches reach the server, the listening history,
 * and that the saved resume state comes back only for the user who saved it.
 */
package audio

import api.ApiResult
import com.selvario.audio.AudioStore
import kotlinx.coroutines.runBlocking
import preferences.PreferenceStore
import testsupport.TestApp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AudioTimersTest {
    @Test
    fun `sleep timer fades the volume, not the speed, then pauses, stop after the current track`() = TestApp().use { app ->
        app.signIn("s1")
        val v = VirtualPlayback(app)
        val c = v.controller
        c.playTracks(v.parts("b-c1"))
        v.loaded("c1-t1")
        // The argument is in minutes: at 60 s the timer pauses playback, puts the volume back to 1
        // and clears itself.
        c.setSleepTimer(1)
        assertNotNull(c.state.value.sleep?.endAtMs)
        v.advance(55_200)
        assertEquals(0.75f, v.player.volume)
        assertEquals(1f, v.player.speed)
        assertTrue(v.player.playing)
        v.advance(5_000)
        assertFalse(c.state.value.playing || v.player.playing)
        assertEquals(1f, v.player.volume)
        assertNull(c.state.value.sleep)

        c.play()
        c.sleepAfterCurrentTrack()
        // Advancing 120 s runs past the end of the current part, and the controller stops there
        // instead of moving to the next part.
        v.advance(120_000)
        assertFalse(c.state.value.playing || v.player.playing)
        assertEquals(0, c.state.value.index)
        assertNull(c.state.value.sleep)
    }

    @Test
    fun `progress goes in batches on 30 s, pause, track change and completion, resume for the same user`() = TestApp().use { app ->
        app.signIn("s1")
        val v = VirtualPlayback(app)
        val c = v.controller
        val repo = app.get<AudioStore>()

        c.playTracks(v.parts("b-c1"))
        v.loaded("c1-t1")
        // At 31 s one 30 s batch is due, holding pos 30.
        v.advance(31_000)
        v.until { v.server("c1-t1").pos == 30 }
        assertEquals(30 to false, repo.marks.value.places["c1-t1"])
        // 9 s more reaches 40 s, and pausing sends it without waiting for the next batch.
        v.advance(9_000)
        c.pause()
        v.until { v.server("c1-t1").pos == 40 }
        c.play()
        // 6 s more makes 46 s, and skipping to the next track sends c1-t1's place.
        v.advance(6_000)
        c.skipNext()
        v.loaded("c1-t2")
        v.until { v.server("c1-t1").pos == 46 }

        // Each 30 s batch lands before the next is due (batches in flight together may land out of order).
        for (pos in 30..150 step 30) { v.advance(30_000); v.until { v.server("c1-t2").pos == pos } }
        // To the 180 s end exactly: the next track's load waits on a real server answer, so it
        // must not be due while virtual time still runs on.
        v.advance(30_000)
        v.loaded("c1-t3")
        v.until { v.server("c1-t2").done }
        // History lists the most recent track first.
        assertEquals(listOf("c1-t2", "c1-t1"), runBlocking { repo.fetchPageAt("history", 1)!! }.items.map { it.id })

        // 6 s into c1-t3, pausing writes the resume state, and runCurrent lets that write run.
        v.advance(6_000)
        c.pause()
        v.scheduler.runCurrent()
        // The saved resume state names the user s1.
        assertTrue(app.get<PreferenceStore>().getString("audio_resume_v1")!!.contains("\"user\":\"s1\""))
        val later = v.another()
        later.restoreState()
        assertEquals(listOf("c1-t1", "c1-t2", "c1-t3"), later.state.value.queue.map { it.id })
        // A later controller restores the whole queue at index 2 and 6 000 ms, paused.
        assertEquals(2 to 6_000L, later.state.value.index to later.position.value.positionMs)
        assertFalse(later.state.value.playing)

        app.signIn("s2")
        val other = v.another()
        other.restoreState()
        // Under s2, the state s1 saved is not restored, so the queue is empty.
        assertTrue(other.state.value.queue.isEmpty())
    }
}
