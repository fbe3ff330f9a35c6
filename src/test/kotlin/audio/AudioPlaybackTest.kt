/*
 * Plays audio through the controller under virtual time, where advance moves the player's clock
 * and until waits for real server answers. The first test walks a queue through pause, seek,
 * rewind, fast-forward, speed, repeat and skips; the second checks a denied grant, then an
 * encrypted grant whose key reaches the player.
 */
package audio

import com.selvario.audio.RepeatMode
import keys.KeyBundleDecoder
import java.security.MessageDigest
import testsupport.TestApp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AudioPlaybackTest {
    @Test
    fun `play a queue, pause, seek, skip, speed, repeat`() = TestApp().use { app ->
        app.signIn("s1")
        val v = VirtualPlayback(app)
        val c = v.controller
        c.playTracks(v.parts("b-c1"))
        v.loaded("c1-t1")
        v.advance(10_000)
        assertEquals(10_000, c.position.value.positionMs)

        c.pause()
        assertFalse(c.state.value.playing || v.player.playing)
        // Pausing sends the place, which the server holds in seconds: 10 000 ms becomes 10.
        v.until { v.server("c1-t1").pos == 10 }
        // Seek to 30 s then rewind lands at 20 s, a 10 s step back; fast-forward then goes from 20
        // s to 50 s, a 30 s step.
        c.seekTo(30_000); c.rewind()
        assertEquals(20_000, v.player.positionMs)
        c.fastForward()
        assertEquals(50_000, c.position.value.positionMs)

        // Speed changes the playback rate only, and volume stays at 1.
        c.setSpeed(2f)
        assertEquals(2f to 1f, v.player.speed to v.player.volume)
        c.play()
        v.advance(5_000)
        // At 2x, 5 s of clock moves the position 10 s: 50 s + 10 s = 60 s.
        assertEquals(60_000, c.position.value.positionMs)

        c.setRepeatMode(RepeatMode.ALL)
        c.skipNext()
        v.loaded("c1-t2")
        assertEquals(1, c.state.value.index)
        // Back to the first part: the server now holds its place (60 s), so it resumes there.
        c.skipPrevious()
        v.loaded("c1-t1")
        assertEquals(60_000, v.player.positionMs)
        c.skipPrevious(); c.skipPrevious()
        assertEquals(0, c.state.value.index)
        assertEquals(0, v.player.positionMs)
        assertEquals("Physics audio", v.player.nowPlaying?.album)
    }

    @Test
    fun `a denied grant is shown as denied, an encrypted grant plays with its key`() = TestApp().use { app ->
        app.signIn("s1")
        val v = VirtualPlayback(app)
        val c = v.controller
        c.playTracks(v.parts("b-c2"))
        // A denied grant loads no media and starts nothing; the controller only records the
        // denial.
        v.until { c.state.value.denied != null }
        val denied = c.state.value.denied!!
        assertEquals("purchase_needed", denied.reason)
        assertNull(denied.keyBundle)
        assertFalse(c.state.value.playing || v.player.playing)
        assertNull(v.player.media)
        c.clearDenied()
        assertNull(c.state.value.denied)

        // Signed in as s2, the same parts get an allowed, encrypted grant.
        app.signIn("s2")
        c.playTracks(v.parts("b-c2"))
        v.loaded("c2-t1")
        // The expected key is the first 16 bytes of SHA-256 over audio-key: plus the track id,
        // compared as lowercase hex with the bundle the player received.
        val key = MessageDigest.getInstance("SHA-256").digest("audio-key:c2-t1".toByteArray()).copyOf(16)
        assertEquals(key.joinToString("") { "%02x".format(it) }, v.player.media!!.key!!.bundle)
        assertTrue(v.player.playing)
        // The same bundle is of no use to another user.
        assertNull(KeyBundleDecoder.decode("k1.s2.AAAA", "s1"))
    }
}
