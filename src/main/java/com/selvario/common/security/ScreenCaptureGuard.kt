package com.selvario.common.security

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import macos.MacPresentationMode
import platform.Platform
import platform.PlatformDetector
import java.awt.Window
import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps application windows out of screen captures where the platform allows it.
 *
 * - Windows: every displayable window gets a display affinity that excludes it from
 *   capture, falling back to MONITOR when that is refused.
 * - macOS: running capture applications are detected and published through
 *   [captureAppFlow]; [closeCaptureApps] can quit them.
 * - Other platforms: nothing is guarded.
 */
object ScreenCaptureGuard {

    private val captureAppState = MutableStateFlow<String?>(null)

    /** The capture application that is currently detected, or null when none is. */
    val captureAppFlow: StateFlow<String?> = captureAppState.asStateFlow()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope used by later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    /** Starts the platform guard. Does nothing while a guard is already running. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        // On other platforms job stays null, so each later start() launches nothing again.
        job = when (PlatformDetector.current()) {
            Platform.Windows -> scope.launch {
                while (isActive) {
                    runCatching { protectWindows() }.onFailure { log("protect failed: $it", throttle = true) }
                    delay(2_000)
                }
            }
            Platform.Mac -> scope.launch {
                var tick = 0
                var missed = 0
                while (isActive) {
                    // Runs on every seventh pass, so about every 2.1 s of delay time plus the
                    // detection time of those passes.
                    if (tick % 7 == 0) {
                        runCatching { MacPresentationMode.keepSystemAwake() }
                    }
                    tick++
                    val capture = runCatching { findCaptureApp() }.getOrNull()
                    if (capture != null) {
                        missed = 0
                        if (captureAppState.value != capture) {
                            captureAppState.value = capture
                        }
                    } else if (captureAppState.value != null && ++missed >= 3) {
                        // Cleared only after three empty passes in a row.
                        captureAppState.value = null
                    }
                    // With three missed passes, the flow clears after about 0.9 s without a
                    // detection.
                    delay(300)
                }
            }
            else -> null
        }
    }

    private fun protectWindows() {
        val user32 = WindowUser32.instance
        for (window in Window.getWindows()) {
            if (!window.isDisplayable) continue
            // A thrown error and a null pointer are both treated as a missing handle.
            val hwnd = runCatching { Native.getComponentPointer(window) }.getOrNull()
            if (hwnd == null) {
                log("no native window handle for ${window.javaClass.simpleName}", throttle = true)
                continue
            }

            // A window where the request has already been granted needs nothing more.
            val current = IntByReference(-1)
            // A zero return means the affinity could not be read; the window is then set as if
            // unprotected.
            val affinityRead = user32.GetWindowDisplayAffinity(hwnd, current) != 0
            // MONITOR is accepted too, so a window that fell back earlier is not set again on
            // every 2 s pass.
            if (affinityRead && (current.value == WDA_EXCLUDEFROMCAPTURE || current.value == WDA_MONITOR)) {
                continue
            }

            var granted = user32.SetWindowDisplayAffinity(hwnd, WDA_EXCLUDEFROMCAPTURE)
            var mode = "EXCLUDEFROMCAPTURE"
            if (granted == 0) {
                // Fall back to MONITOR when excluding from capture is refused.
                granted = user32.SetWindowDisplayAffinity(hwnd, WDA_MONITOR)
                mode = "MONITOR"
            }
            // Read the affinity back rather than trusting the request.
            val verify = IntByReference(-1)
            val inForce = user32.GetWindowDisplayAffinity(hwnd, verify) != 0
            val verdict = when {
                granted == 0 -> "NOT protected - SetWindowDisplayAffinity failed"
                else -> "protected ($mode)"
            }
            // The handle and the read-back affinity are part of the message, so each distinct
            // outcome per window is logged once.
            log(
                buildString {
                    append("window ")
                    append(Pointer.nativeValue(hwnd))
                    append(' ')
                    append(window.javaClass.simpleName)
                    append(": ")
                    append(verdict)
                    append(", affinity in force = ")
                    append(if (inForce) "0x" + verify.value.toString(16) else "unreadable")
                },
                throttle = true,
            )
        }
    }

    /** Messages already logged, so that throttled ones are written only once. */
    private val loggedMessages = HashSet<String>()

    @Synchronized
    private fun log(message: String, throttle: Boolean) {
        // A repeated throttled message is written once per process run. The set only grows.
        if (throttle && !loggedMessages.add(message)) return
        println("[ScreenCaptureGuard] $message")
        // File logging failures are dropped; the console line has already been written.
        runCatching {
            val logDir = File(System.getProperty("user.home"), ".selvario").apply { mkdirs() }
            val file = File(logDir, "screen-guard.log")
            // Start over once the log passes about 200 KB.
            if (file.length() > 200_000) file.delete()
            file.appendText(
                "${LocalDateTime.now()}  ${System.getProperty("os.name")} " +
                    "${System.getProperty("os.version")}  $message\n"
            )
        }
    }

    /**
     * Quits the processes of the capture application that is currently detected, and
     * kills them forcibly if a capture application is still detected two seconds later.
     */
    fun closeCaptureApps() {
        val app = captureAppState.value ?: return
        if (PlatformDetector.current() != Platform.Mac) return
        // A display name shared by several basenames yields all of them, and each is killed.
        val names = captureAppNames.filterValues { it == app }.keys
        scope.launch {
            for (name in names) killProcess(name, force = false)
            delay(2_000)
            // This checks for any detected capture app, not only the one being closed.
            if (captureAppState.value != null) {
                for (name in names) killProcess(name, force = true)
            }
        }
    }

    private fun killProcess(name: String, force: Boolean) {
        runCatching {
            val cmd = buildList {
                add("/usr/bin/pkill")
                if (force) add("-9")
                // -i ignores case and -x requires the whole process name to match, so a short key
                // does not hit longer names that contain it.
                add("-ix")
                add(name)
            }
            // Each call waits at most 3 s; on timeout pkill is left running and no error is
            // logged.
            ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(3, TimeUnit.SECONDS)
        }.onFailure { log("could not close $name: $it", throttle = true) }
    }

    private fun findCaptureApp(): String? {
        // Prefer the native list of running applications; fall back to the process table.
        val running = MacPresentationMode.runningAppNames()
        if (running != null) {
            // Keys are lowercase, so names are lowercased before lookup. The first match in list
            // order wins.
            return running.firstNotNullOfOrNull { captureAppNames[it.lowercase()] }
        }
        ProcessHandle.allProcesses().use { procs ->
            for (proc in procs) {
                // Processes whose command cannot be read are skipped.
                val exe = proc.info().command().orElse(null) ?: continue
                val base = exe.substringAfterLast('/').lowercase()
                val name = captureAppNames[base] ?: continue
                return name
            }
        }
        return null
    }

    /** Lowercase process basename -> display name of the capture application. */
    private val captureAppNames = mapOf(
        "screencapture" to "Screenshot",
        "screencaptureui" to "Screenshot",
        "screenshot" to "Screenshot",
        "quicktime player" to "QuickTime Player",
        "screenflow" to "ScreenFlow",
        "camtasia 2024" to "Camtasia",
        "camtasia 2023" to "Camtasia",
        "camtasia" to "Camtasia",
        "snagit 2024" to "Snagit",
        "snagit 2023" to "Snagit",
        "snagit" to "Snagit",
        "loom" to "Loom",
        "screenflick" to "Screenflick",
        "obs" to "OBS Studio",
        "kap" to "Kap",
        "cleanshot x" to "CleanShot X",
        "capto" to "Capto",
        "monosnap" to "Monosnap",
        "skitch" to "Skitch",
        "ishowu instant" to "iShowU",
        "recordit" to "Recordit",
        "xnapper" to "Xnapper",
    )

    private const val WDA_MONITOR = 0x00000001
    private const val WDA_EXCLUDEFROMCAPTURE = 0x00000011

    private interface WindowUser32 : Library {
        fun SetWindowDisplayAffinity(hWnd: Pointer, dwAffinity: Int): Int
        fun GetWindowDisplayAffinity(hWnd: Pointer, pdwAffinity: IntByReference): Int

        companion object {
            val instance: WindowUser32 by lazy {
                Native.load("user32", WindowUser32::class.java)
            }
        }
    }
}
