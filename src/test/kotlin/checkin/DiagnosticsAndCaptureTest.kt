/*
 * Exercises the diagnostics pipeline and the capture-event uploader end to end. The first test
 * runs the app start twice to count encrypted logs and running markers. It then plants a dead
 * run's marker and a JVM crash report, starts diagnostics with a fresh RSA public key and writes
 * through stdout and CheckinLog. Last, it decrypts the newest log and checks its sections. The
 * second test drives CaptureUploader against the stub server, with its queue read back from
 * PreferenceStore. decrypt reads the container the log writer produces: magic bytes, an
 * RSA-wrapped AES key, then length-prefixed GCM records.
 */
package checkin

import app.AppStart
import app.diagnostics.CheckinLog
import app.diagnostics.Diagnostics
import app.diagnostics.EncryptedLogWriter
import com.selvario.common.security.CaptureEvent
import com.selvario.common.security.CaptureType
import com.selvario.common.security.CaptureUploader
import com.selvario.common.security.ScreenCaptureGuard
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import preferences.PreferenceStore
import stubs.checkin
import testsupport.TestApp

class DiagnosticsAndCaptureTest {
    @Test fun `one encrypted log per run with the console, earlier crashes, the environment and the screens`() {
        val dataDir = Files.createTempDirectory("diag").toFile()
        val logs = File(dataDir, "logs")
        // Counts files by suffix in the logs folder; the !! needs the folder to exist, since
        // listFiles returns null for a missing directory.
        fun encLogs() = logs.listFiles { f -> f.name.endsWith(".enc") }!!.size
        fun markers() = logs.listFiles { f -> f.name.endsWith(".marker") }!!.size
        try {
            // Through the start: each run has its log and its running marker; a clean stop removes the marker.
            repeat(2) { run ->
                AppStart.start("http://127.0.0.1:9/", dataDir)
                // Logs accumulate across runs, 1 after run 0 and 2 after run 1, while there is one
                // marker per live run.
                assertEquals(run + 1, encLogs())
                assertEquals(1, markers())
                AppStart.stop()
                assertEquals(0, markers())
            }
            // A run with a test key, after a run that died (its marker left) and a JVM crash report.
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            // Starting and awaiting a short-lived process yields the pid of a process that has
            // already exited, so the planted marker points at a run that is no longer alive.
            val dead = ProcessBuilder("true").start().apply { waitFor() }.pid()
            // The marker text carries the dead pid and the session id DEAD01, separated by bars,
            // and the session id matches the file name.
            File(logs, "running-DEAD01.marker").writeText("$dead|1000|DEAD01")
            val tmp = Files.createTempDirectory("crash").toFile()
            File(tmp, "hs_err_pid$dead.log").writeText("# A fatal error has been detected\n# SIGSEGV")
            val oldTmp = System.getProperty("java.io.tmpdir")
            // The crash report sits in a fresh temp folder, so java.io.tmpdir points there only
            // while Diagnostics.start runs and is restored in finally.
            System.setProperty("java.io.tmpdir", tmp.path)
            try {
                // The key goes in as Base64 of the public key's X.509 encoding; only the private
                // key of the same pair can unwrap the log's AES key in decrypt.
                assertTrue(Diagnostics.start("diag-test", "9.9", dataDir, Base64.getEncoder().encodeToString(keys.public.encoded)))
            } finally {
                System.setProperty("java.io.tmpdir", oldTmp)
            }
            Diagnostics.logEnvironment()
            println("hello from the console")
            CheckinLog.warn("Checkin", "a check-in line")
            // Waits for queued lines to be written before shutdown, so the console and check-in
            // lines are in the file when it is decrypted.
            Diagnostics.waitForDrain()
            Diagnostics.shutdown()
            // The newest .enc by modification time is this run's log; the two older ones come from
            // the start loop.
            val newest = logs.listFiles { f -> f.name.endsWith(".enc") }!!.maxBy { it.lastModified() }
            val text = decrypt(newest, keys.private).joinToString("\n")
            listOf(
                "app=diag-test version=9.9", "hello from the console", "a check-in line",
                "THE PREVIOUS RUN (session DEAD01", "a JVM crash report was found", "hs_err_pid$dead.log",
                " Env ", "os=", "java=", " Screens ",
            ).forEach { assertTrue(it in text, "log lacks \"$it\":\n$text") }
            // After shutdown neither this run's marker nor the dead run's marker is left.
            assertEquals(0, markers())
            tmp.deleteRecursively()
        } finally {
            // Runs even when an assertion failed, and also after the shutdown above on success.
            Diagnostics.shutdown()
            dataDir.deleteRecursively()
        }
    }

    @Test fun `capture events queued per student go up in batches of 25, kept on 500, dropped on other 4xx`() = TestApp().use { app ->
        app.signIn("s1")
        val uploader = app.get<CaptureUploader>()
        val prefs = app.get<PreferenceStore>()
        val stub = app.server.state.checkin
        fun queued() = prefs.getString("capture_event_queue")?.let { Json.parseToJsonElement(it).jsonArray.size } ?: 0
        runBlocking {
            // Thirty events with times 1000 to 1029; one flush sends the first 25 and leaves 5 in
            // the preference queue.
            repeat(30) { uploader.enqueue(CaptureEvent(CaptureType.SCREENSHOT, 1_000L + it)) }
            uploader.flushQueue()
            assertEquals(25, stub.captureEvents["s1"]!!.size)
            assertEquals(5, queued())
            // With the stub's capture store down, the flush gets a 500 and the 5 events stay
            // queued.
            stub.captureStoreUp = false
            uploader.flushQueue()
            assertEquals(5, queued())
            stub.captureStoreUp = true
            uploader.flushQueue()
            assertEquals(0, queued())
            val last = stub.captureEvents["s1"]!!.last()
            // The last event sent is number 29, so occurredAt is 1000 + 29 = 1029, and the device
            // id is the install_id preference.
            assertEquals(listOf("screenshot", "linux", prefs.getString("install_id"), "1029"),
                listOf(last.type, last.platform, last.deviceId, last.occurredAt.toString()))
            // An instructor's events are refused with 403 and dropped.
            app.signIn("t1")
            // As t1 the upload is refused with 403, so the event is dropped instead of kept: the
            // queue empties and nothing is stored for t1.
            uploader.enqueue(CaptureEvent(CaptureType.SCREEN_RECORDING, 2_000L))
            uploader.flushQueue()
            assertEquals(0, queued())
            assertNull(stub.captureEvents["t1"])
        }
        // The start set the guard going; on Linux it guards nothing and detects nothing.
        assertNull(ScreenCaptureGuard.captureAppFlow.value)
    }

    /**
     * Reads the log container in order: the writer's magic bytes, an unsigned 16-bit length and
     * that many bytes of an RSA-OAEP SHA-256 wrapped AES key, then records until end of file.
     */
    private fun decrypt(file: File, key: PrivateKey): List<String> = DataInputStream(file.inputStream()).use { input ->
        val magic = ByteArray(EncryptedLogWriter.MAGIC.size).also(input::readFully)
        assertTrue(magic.contentEquals(EncryptedLogWriter.MAGIC))
        val wrapped = ByteArray(input.readUnsignedShort()).also(input::readFully)
        val aes = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply { init(Cipher.UNWRAP_MODE, key) }
            .unwrap(wrapped, "AES", Cipher.SECRET_KEY)
        buildList {
            while (true) {
                // Only an EOF on the 4-byte size ends the loop; an EOF inside a record's IV or
                // body is not caught and fails the test.
                val size = try { input.readInt() } catch (_: EOFException) { break }
                // Each record has its own 12-byte GCM IV, and its size counts the ciphertext
                // together with the 128-bit tag that doFinal checks.
                val iv = ByteArray(12).also(input::readFully)
                val sealed = ByteArray(size).also(input::readFully)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, aes, GCMParameterSpec(128, iv)) }
                // Each record decrypts to one UTF-8 chunk, and the caller joins the chunks with
                // newlines.
                add(cipher.doFinal(sealed).toString(Charsets.UTF_8))
            }
        }
    }
}
