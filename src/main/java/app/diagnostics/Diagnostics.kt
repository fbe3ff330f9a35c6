package app.diagnostics

import java.awt.Desktop
import java.awt.Rectangle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.charset.Charset
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * App-wide diagnostics: one encrypted log file per run that records log lines, lines
 * forwarded by [CheckinLog], optionally the console, uncaught exceptions (all threads
 * and coroutines) and JVM crash reports, plus a running-marker so a run that ends
 * without a clean exit (kill, native crash, power loss) is reported by the next run.
 *
 * Design points:
 *  - log() never blocks: lines are queued (new lines are dropped when the queue is full)
 *    and written by a daemon thread;
 *  - at most 400 lines a second are accepted and the file stops growing at 3 MB.
 */
object Diagnostics {

    private val lock = Any()

    @Volatile
    private var active = false
    @Volatile
    private var closed = false

    private var logWriter: EncryptedLogWriter? = null
    private var logFolder: File? = null
    private var markerFile: File? = null
    private var writerThread: Thread? = null
    /**
     * Reset in start(), so the uptime reported at shutdown counts from capture start.
     */
    private var startNanos = System.nanoTime()

    private val queue = LinkedBlockingQueue<String>(5000)
    private val shutdownMarker = String()  // identity-compared sentinel telling the writer to finish

    @Volatile
    private var sessionId = "------"
    private var sizeLimitNoted = false
    private var writeErrorNoted = false
    private var consoleOut: PrintStream = System.out

    // per-second rate limit on accepted log lines, enforced by log() at the call site
    private var windowStartMillis = 0L
    private var windowCount = 0
    private var droppedLines = 0

    private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    /** Logs exceptions that escape a coroutine. */
    val coroutineExceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, e ->
        log("E", "Coroutine", "uncaught exception in a coroutine", e)
    }

    /**
     * Begin capturing. Calling it again while capture runs does nothing and returns true.
     * Failures are swallowed after a best-effort write to the original stderr —
     * diagnostics must never prevent the app from running. Returns whether capture runs.
     */
    fun start(
        appName: String,
        version: String,
        dir: File,
        publicKey: String = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwYrEJTq+th9E36ZfmhJyA7LUNPnLcewZNSqbBj/Xpy+SJCr+wAV3rjct2PXAcfk0vw3x++AcXzCKXD7o7/WmncjojFsxb+f9B2DwSZLnifVY+sEcyH03/x2qErvVqZqPZFyVQRyicWpofIJLkSpD+N0r1+kYPAJcgfhz27ev2/PEog0CltAwQfTXiR7YbI3xHCTJhKsfsCSN0Aj5BsFJQRhp2G0GX1soVwx2EABypRJlAzUUyzO5un2qsnUyKaoi+Na1yEZPHXkk/SPaQ5IlrwAdjzxYgG8zz/0ob5D3Iqsv27C1movdTWsX6MWJPSWPYJFf1JdkQ+O9oADp/X5Vj34gfQxZwvoucUvT1jAHU2OCdyrA8dKPM/nz/wgqkhtFgNB/vAqsFYbHMou/JIZvMywlK+wuOi6gYJkAz3FFAPEUjJYPRWpCmVraCEbh/1BnImpUGorsii67i00jBytYyUca2A6h+wNsc07xptUXzmXQxoOUpJlbo0usPVairlAVAgMBAAE=",
    ): Boolean {
        synchronized(lock) {
            if (active) return true
            return try {
                val logsDir = File(dir, "logs").apply { mkdirs() }
                // A start after shutdown() in the same process begins a new run's log.
                closed = false
                queue.clear()
                sessionId = newSessionId()
                // Runs before this run's file exists, so the new log is never counted or deleted.
                pruneOldLogs(logsDir)
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())
                val logFile = File(logsDir, "saral-diag-$stamp-$sessionId.enc")
                logWriter = EncryptedLogWriter(logFile, publicKey)
                logFolder = logsDir
                val marker = File(logsDir, "running-$sessionId.marker")
                // Format is pid|startMillis|session, the layout recoverPreviousRuns parses.
                marker.writeText("${ProcessHandle.current().pid()}|${System.currentTimeMillis()}|$sessionId")
                markerFile = marker
                startNanos = System.nanoTime()
                startWriter()
                // Activate before redirectConsole: copied console output goes through
                // log(), which drops everything while capture is not active.
                active = true
                redirectConsole()
                installHandlers()
                // Forward CheckinLog lines into this log and provide the notice that
                // links to the log folder.
                CheckinLog.attachLineSink { level, tag, message, t -> log(level, tag, message, t) }
                CheckinLog.attachNoticeSink {
                    LogFolderLink(sessionId = sessionId, path = logsDir.absolutePath, open = { openFolder(logsDir) })
                }
                log("I", "Diag", "session=$sessionId app=$appName version=$version pid=${ProcessHandle.current().pid()} file=${logFile.name}")
                // Runs after this run's marker is written and sessionId is set, so
                // isOtherRunMarker skips our own marker and the findings land in this log.
                recoverPreviousRuns(logsDir)
                true
            } catch (t: Throwable) {
                consoleErr.println(
                    "[Diag] diagnostics could not start: ${t.javaClass.simpleName}: ${t.message}",
                )
                false
            }
        }
    }

    /** Wait briefly for queued lines to flush (used before crash handling). */
    fun waitForDrain(timeoutMs: Long = 1500L) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Stops on timeout, on interrupt, or when capture is not running. A line already taken by
        // the writer may still be in the middle of being written.
        while (active && queue.isNotEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /**
     * Flush the queue plus a sentinel, join the writer, then delete the running-marker
     * (a deleted marker is the "clean exit" signal) and close the file.
     * Ordering matters: marker-delete and writer-close happen after the writer has finished
     * so an in-flight last line never throws on a closed stream.
     */
    fun shutdown() {
        synchronized(lock) {
            // Runs at most once, whether called directly or from the shutdown hook.
            if (!active || closed) return
            try {
                // The queue may be full. If the sentinel is not accepted within 500 ms, join still
                // waits up to 2 s, and the file is closed either way.
                queue.offer(shutdownMarker, 500, TimeUnit.MILLISECONDS)
                writerThread?.join(2000)
            } catch (_: Throwable) {
            }
            // Set before the marker is deleted and the file closed, so log() stops queuing lines
            // once the writer has finished.
            closed = true
            try {
                markerFile?.delete()
            } catch (_: Throwable) {
            }
            logWriter?.close()
            restoreConsole()
            active = false
        }
    }

    /**
     * Producer-side rate limit: accept at most 400 lines per wall-clock second so that
     * a logging loop cannot flood the writer queue (and disk) faster than it drains.
     * When a new second begins, one line reports how many were left out before it.
     */
    private fun tryAcquireLogSlot(): Boolean {
        // Uses the object's own monitor rather than lock, so log() never waits while start() or
        // shutdown() holds lock, including the up-to-2 s writer join.
        synchronized(this) {
            val now = System.currentTimeMillis()
            // A window spans 1000 ms from its first line. With windowStartMillis 10_000, a line at
            // 10_999 counts in the same window and one at 11_000 opens a new one.
            if (now - windowStartMillis >= 1000) {
                if (droppedLines > 0) {
                    // The summary is written only when a line arrives in a later window, and it
                    // does not use up a slot.
                    queue.offer(
                        "${LocalTime.now().format(timeFormat)} W Diag         [-] $droppedLines line(s) were left out: more than 400 a second",
                    )
                    droppedLines = 0
                }
                windowStartMillis = now
                windowCount = 0
            }
            if (windowCount < 400) {
                windowCount++
                return true
            }
            droppedLines++
            return false
        }
    }

    fun log(level: String, tag: String, message: String, t: Throwable? = null) {
        // Lines logged before start() or after shutdown() are dropped.
        if (!active || closed) return
        try {
            if (!tryAcquireLogSlot()) return
            val sb = StringBuilder(96 + message.length)
                .append(LocalTime.now().format(timeFormat)).append(' ')
                .append(level).append(' ')
                .append(tag.padEnd(12)).append(" [")
                .append(Thread.currentThread().name).append("] ")
                .append(message)
            if (t != null) {
                sb.append('\n').append(
                    t.stackTraceToString().lineSequence().take(60).joinToString("\n"),
                )
            }
            // offer() drops the line when 5000 lines are already waiting.
            queue.offer(sb.toString())  // non-blocking; lines are bounded by the rate limit
        } catch (_: Throwable) {
        }
    }

    /** Open the log folder in the system file manager (best effort; failures are logged). */
    private fun openFolder(dir: File) {
        try {
            Desktop.getDesktop().open(dir)
        } catch (t: Throwable) {
            log("W", "Diag", "could not open the log folder", t)
        }
    }

    /** Write one queued line to the log file, stopping once the file reaches its size limit. */
    private fun writeLine(line: String) {
        val writer = logWriter ?: return
        try {
            // 3_145_728 is 3 × 1024 × 1024 bytes. The size is checked before each write, so the
            // file can end one line past the limit.
            if (writer.size() > 3_145_728L) {
                if (!sizeLimitNoted) {
                    sizeLimitNoted = true
                    // Written once, and written raw without LogFormatter.
                    writer.write("-- this log reached its size limit; the rest of this run is not recorded --")
                }
                return
            }
            writer.write(LogFormatter.format(line))
        } catch (t: Throwable) {
            // Only the first failure is reported. It goes to consoleErr, the original stderr,
            // because the replaced System.err would copy the message back into log().
            if (!writeErrorNoted) {
                writeErrorNoted = true
                consoleErr.println(
                    "[Diag] writing the log failed: ${t.javaClass.simpleName}: ${t.message}",
                )
            }
        }
    }

    private fun startWriter() {
        writerThread = Thread({
            try {
                while (true) {
                    val line = queue.take()
                    // Compared by identity, not equality, so a logged line with the same text as
                    // the sentinel never stops the writer.
                    if (line === shutdownMarker) break
                    writeLine(line)
                }
            } catch (_: InterruptedException) {
            }
        }, "saral-diagnostics-writer").apply {
            // A daemon thread never keeps the JVM alive. The shutdown hook joins it instead.
            isDaemon = true
            start()
        }
    }

    private var consoleErr: PrintStream = System.err
    private var consoleReplaced = false
    private var handlersInstalled = false

    /** Puts back the console streams redirectConsole replaced, so a later start copies the real console. */
    private fun restoreConsole() {
        if (!consoleReplaced) return
        System.setOut(consoleOut)
        System.setErr(consoleErr)
        consoleReplaced = false
    }

    private fun redirectConsole() {
        // The real streams are captured before replacement, so the copy streams and the error
        // prints still reach the console.
        consoleOut = System.out
        consoleErr = System.err

        // Copying the JVM console into this log is opt-in (SARAL_COPY_CONSOLE=1);
        // otherwise a jpackage build discards the JVM console.
        val copyConsole = System.getenv("SARAL_COPY_CONSOLE") == "1"
        if (copyConsole) {
            consoleReplaced = true
            System.setOut(
                PrintStream(
                    ConsoleCopyStream(consoleOut, "I", "stdout"),
                    true,
                    consoleOut.charsetOf(),
                ),
            )
            System.setErr(
                PrintStream(
                    ConsoleCopyStream(consoleErr, "W", "stderr"),
                    true,
                    consoleErr.charsetOf(),
                ),
            )
        } else {
            // Discard the JVM console entirely when running as a jpackage native
            // installation so stdout/stderr from the JVM is never written anywhere.
            val packaged = System.getProperty("jpackage.app-version")
            if (packaged != null) {
                // One stream that discards everything serves both stdout and stderr.
                val discard = PrintStream(OutputStream.nullOutputStream())
                System.setOut(discard)
                System.setErr(discard)
                consoleReplaced = true
            }
        }
    }

    private fun PrintStream.charsetOf(): Charset = try {
        charset()
    } catch (_: Throwable) {
        Charset.defaultCharset()
    }

    private class ConsoleCopyStream(
        private val original: PrintStream,
        private val level: String,
        private val tag: String,
    ) : OutputStream() {
        private val buffer = ByteArrayOutputStream()
        private val charset: Charset = original.charsetOf()

        /**
         * Synchronized so bytes from concurrent writers do not interleave in the line buffer.
         */
        @Synchronized
        override fun write(oneByte: Int) {
            original.write(oneByte)
            accept(oneByte)
        }

        @Synchronized
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            original.write(bytes, offset, length)
            for (i in offset until offset + length) accept(bytes[i].toInt())
        }

        override fun flush() {
            original.flush()
        }

        private fun accept(value: Int) {
            when (value) {
                '\n'.code -> emitLine()
                '\r'.code -> Unit
                else -> {
                    buffer.write(value)
                    // A longer line is logged in 8 KB pieces.
                    if (buffer.size() >= 8 * 1024) emitLine()  // never hold an unbounded line in memory
                }
            }
        }

        private fun emitLine() {
            // Empty lines are not logged.
            if (buffer.size() == 0) return
            val text = buffer.toString(charset.name())
            buffer.reset()
            log(level, tag, text)
        }
    }

    private fun installHandlers() {
        // Once per process: the handler and the hook act on whichever run is active.
        if (handlersInstalled) return
        handlersInstalled = true
        // Kept so the existing handler still runs after this one logs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            handleUncaught(previous, t, e)
        }
        Runtime.getRuntime().addShutdownHook(Thread({ onShutdown() }, "saral-diagnostics-shutdown"))
    }

    private fun handleUncaught(previous: Thread.UncaughtExceptionHandler?, t: Thread, e: Throwable) {
        log("E", "Uncaught", "uncaught exception on thread \"${t.name}\"", e)
        // Lets queued lines reach the file before the previous handler runs, which may end the
        // process.
        waitForDrain()
        if (previous != null) {
            previous.uncaughtException(t, e)
        } else {
            e.printStackTrace(consoleErr)
        }
    }

    private fun onShutdown() {
        val nanos = System.nanoTime() - startNanos
        log("I", "Diag", "the app is closing (uptime ${nanos / 1_000_000} ms)")
        shutdown()
    }

    private fun reportCrashes(dir: File) {
        try {
            val seenFile = File(dir, "reported-crashes.txt")
            val seen = if (seenFile.exists()) seenFile.readLines().toMutableList() else mutableListOf()
            // 2_592_000_000 ms is 30 days.
            val cutoff = System.currentTimeMillis() - 2_592_000_000L
            val searchRoots = listOfNotNull(
                System.getProperty("user.dir"),
                System.getProperty("java.io.tmpdir"),
            ).distinct().map(::File)
            var reported = 0
            for (root in searchRoots) {
                // Filter while listing, then order deterministically on the compact file list.
                val files = root.listFiles { f -> f.isRecentCrashReport(cutoff) } ?: continue
                for (f in files.sortedWith(CrashReportComparator())) {
                    // The key includes the modification time, so a new report written at a reused
                    // path counts as unseen.
                    val key = "${f.absolutePath}|${f.lastModified()}"
                    // At most 3 reports per start. Skipped files stay out of seen, so a later run
                    // can still report them.
                    if (key in seen || reported >= 3) continue
                    reported++
                    seen.add(key)
                    val head = f.useLines { lines -> lines.take(45).map { it.truncateLine() }.toList() }
                    log("E", "NativeCrash", "a JVM crash report was found: ${f.absolutePath} " +
                        "(written ${Date(f.lastModified())})\n${head.joinToString("\n")}")
                }
            }
            if (reported > 0) {
                // Keeps only the newest 200 keys, and writes only when something new was reported.
                seenFile.writeText(seen.takeLast(200).joinToString("\n"))
            }
        } catch (t: Throwable) {
            log("W", "Diag", "could not look for JVM crash reports", t)
        }
    }

    private class CrashReportComparator : Comparator<File> {
        override fun compare(a: File, b: File) =
            b.lastModified().compareTo(a.lastModified())
    }

    private class NewestFirstComparator : Comparator<File> {
        override fun compare(a: File, b: File) =
            b.lastModified().compareTo(a.lastModified())
    }

    private fun recoverPreviousRuns(dir: File) {
        // 1) Marker-based detection: a running-*.marker from another JVM means that run
        //    ended without shutdown() deleting it (SIGKILL, SIGSEGV, power loss).
        try {
            val markers = dir.listFiles { f -> f.isOtherRunMarker() }
            if (markers != null) {
                for (marker in markers) {
                    val parts = try {
                        marker.readText().split('|')
                    } catch (_: Throwable) {
                        emptyList()
                    }
                    // An unreadable or malformed marker gives no pid, and that run is treated as
                    // not alive.
                    val pid = parts.getOrNull(0)?.toLongOrNull()
                    val startedAt = parts.getOrNull(1)?.toLongOrNull()
                    val otherSession = parts.getOrNull(2) ?: "?"
                    val alive = pid?.let { ProcessHandle.of(it).map { h -> h.isAlive }.orElse(false) } ?: false
                    if (alive) {
                        log("I", "Diag", "another run of the app is open now (session $otherSession, pid $pid)")
                    } else {
                        val whenStarted = startedAt?.let { Date(it) }
                        log(
                            "W",
                            "Diag",
                            "THE PREVIOUS RUN (session $otherSession, started $whenStarted) DID NOT END NORMALLY: it was killed, crashed in native code, or the PC lost power. Its log is the file ending -$otherSession.enc",
                        )
                        // Deleted only when the recorded process is gone, so each lost run is
                        // reported once. A live run's marker stays.
                        marker.delete()
                    }
                }
            }
        } catch (t: Throwable) {
            log("W", "Diag", "could not check earlier runs", t)
        }
        // 2) Sweep for JVM crash reports written by the runtime itself.
        reportCrashes(dir)
    }

    private fun String.truncateLine() = take(300)
    private fun pruneOldLogs(dir: File) {
        try {
            val logs = dir.listFiles { f -> f.isDiagLog() }
            if (logs != null) {
                // Newest first; delete those beyond the newest 7 or past 20 MB in total.
                val sorted = logs.sortedWith(NewestFirstComparator())
                var totalBytes = 0L
                sorted.forEachIndexed { index, file ->
                    totalBytes += file.length()
                    // The total keeps counting files already deleted, so once it passes 20 MB
                    // every older file goes too. For example, newest-first sizes 8, 8, 8 MB give
                    // totals 8, 16, 24, so the third file and all older ones are deleted.
                    if (index >= 7 || totalBytes > 20_971_520L) file.delete()
                }
                val markerCutoff = System.currentTimeMillis() - 2_592_000_000L
                dir.listFiles { f -> f.isOldMarker(markerCutoff) }?.forEach { it.delete() }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * %02X on a Byte prints its unsigned value, so -1 gives "FF".
     */
    private fun hexByte(byte: Byte) = "%02X".format(byte)


    /**
     * Three random bytes become six uppercase hex characters, e.g. 0A FF 3C gives "0AFF3C", the
     * same width as the "------" placeholder.
     */
    private fun newSessionId(): String =
        ByteArray(3).also { SecureRandom().nextBytes(it) }.joinToString("") { byte ->
            hexByte(byte)
        }

    /**
     * One-time dump of where this JVM is and what it is running on: system,
     * Java runtime, folders, locale, graphics settings, the log folder and the screens.
     */
    fun logEnvironment() {
        log(
            "I", "Env",
            "os=${systemProperty("os.name")} ${systemProperty("os.version")} " +
                "arch=${systemProperty("os.arch")} " +
                "cores=${Runtime.getRuntime().availableProcessors()} " +
                "maxHeapMb=${Runtime.getRuntime().maxMemory() / 1024 / 1024}",
        )
        log(
            "I", "Env",
            "java=${systemProperty("java.version")} vendor=${systemProperty("java.vendor")} " +
                "vm=${systemProperty("java.vm.name")} home=${systemProperty("java.home")}",
        )
        log(
            "I", "Env",
            "userDir=${systemProperty("user.dir")} tmp=${systemProperty("java.io.tmpdir")} " +
                "resources=${systemProperty("compose.application.resources.dir")}",
        )
        log(
            "I", "Env",
            "locale=${systemProperty("user.language")}_${systemProperty("user.country")} " +
                "timezone=${TimeZone.getDefault().id} encoding=${systemProperty("file.encoding")}",
        )
        val api = systemProperty("skiko.renderApi")
        val gpu = systemProperty("skiko.directx.gpu.priority")
        val metalGpu = systemProperty("skiko.metal.gpu.priority")
        // Unset means the default, shown as such instead of "-".
        val vsync = System.getProperty("skiko.vsync.enabled") ?: "true (the default)"
        log(
            "I", "Env",
            "graphics: renderApi=$api directxGpu=$gpu metalGpu=$metalGpu vsync=$vsync " +
                "headless=${java.awt.GraphicsEnvironment.isHeadless()}",
        )
        log("I", "Env", "command=${systemProperty("sun.java.command")}")
        logFolder?.let { dir ->
            log("I", "Env", "logFolder=${dir.absolutePath} freeDiskMb=${dir.usableSpace / 1024 / 1024}")
        }
        logScreens("screens at start")
    }

    /**
     * Live screen areas (one rectangle per monitor) from the *current* graphics
     * environment. Empty on a headless environment or if the enumeration fails.
     * No stored state: the truth can change between reads.
     */
    fun screenBounds(): List<java.awt.Rectangle> = try {
        // Checked first so a headless JVM yields an empty list instead of throwing.
        if (java.awt.GraphicsEnvironment.isHeadless()) emptyList() else {
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .screenDevices.map { it.defaultConfiguration.bounds }
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /** Log every attached screen: index, device id, bounds, scale and display mode. */
    fun logScreens(label: String) {
        try {
            if (java.awt.GraphicsEnvironment.isHeadless()) {
                log("W", "Screens", "$label: no display (headless)")
                return
            }
            val devices = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            log("I", "Screens", "$label: ${devices.size} screen(s)")
            devices.forEachIndexed { index, device ->
                val config = device.defaultConfiguration
                val tx = config.defaultTransform
                val mode = device.displayMode
                log(
                    "I", "Screens",
                    "  #$index ${device.iDstring} bounds=${config.bounds.describe()} " +
                        "scale=${tx.scaleX}x${tx.scaleY} " +
                        "mode=${mode.width}x${mode.height}@${mode.refreshRate}Hz/${mode.bitDepth}bit",
                )
            }
        } catch (t: Throwable) {
            log("W", "Screens", "$label: could not list the screens", t)
        }
    }

    /** Compact one-line description of a window's current bounds and visibility. */
    fun describeWindow(window: java.awt.Window): String = try {
        val frame = window as? java.awt.Frame
        val state = frame?.extendedState
        val screens = screenBounds()
        buildString {
            append("bounds=").append(window.bounds.describe())
            append(" visible=").append(window.isVisible)
            append(" showing=").append(window.isShowing)
            append(" displayable=").append(window.isDisplayable)
            // Only a Frame can be minimised. Other windows report false.
            append(" minimised=").append(state != null && state and java.awt.Frame.ICONIFIED != 0)
            append(" focused=").append(window.isFocused)
            append(" onScreen=")
                .append(!RectangleUtils.isLowCoverage(window.bounds, screens))
        }
    } catch (t: Throwable) {
        "could not describe the window: ${t.message}"
    }

    private fun Rectangle.describe() = "${width}x$height at ($x,$y)"

    /** System property with a safe fallback when it is unset. */
    private fun systemProperty(name: String): String = System.getProperty(name) ?: "-"

    private fun File.isDiagLog() = isFile && name.startsWith("saral-diag-") && name.endsWith(".enc")

    private fun File.isOtherRunMarker() =
        name.startsWith("running-") && name.endsWith(".marker") && name != "running-$sessionId.marker"
    private fun File.isOldMarker(cutoff: Long) =
        name.startsWith("running-") && lastModified() < cutoff
    private fun File.isRecentCrashReport(cutoff: Long) =
        isFile && name.startsWith("hs_err_pid") && name.endsWith(".log") && lastModified() > cutoff
}
