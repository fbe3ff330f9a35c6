package app

import app.checkin.CheckinManager
import app.diagnostics.Diagnostics
import app.net.networkModule
import com.selvario.audio.AudioPlayerProvider
import com.selvario.common.security.ScreenCaptureGuard
import config.ApiConfig
import io.github.vinceglb.filekit.FileKit
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.cancel
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import preferences.PreferenceStore
import stubs.StubAudioPlayer

/**
 * The program's start: loads every Koin module and sets going what nothing else starts.
 * `main`, the tests and the README example all come through [AppStart.start].
 */
object AppStart {
    const val APP_NAME = "school-app"
    const val APP_VERSION = "1.0.0"

    /** The app data folder: the `app.data.dir` system property, `APP_DATA_DIR`, or ~/.school-app. */
    fun dataDir(): File = File(
        System.getProperty("app.data.dir") ?: System.getenv("APP_DATA_DIR")
            ?: File(System.getProperty("user.home"), ".$APP_NAME").path
    )

    private fun coreModule(dataDir: File): Module = module {
        single { PreferenceStore(File(dataDir, "preferences.properties")) }
    }

    /** Every module the program defines, in load order. */
    fun modules(dataDir: File, baseUrl: String): List<Module> = listOf(
        coreModule(dataDir),
        networkModule(baseUrl),
        app.di.appModule,
        app.di2.learnModule,
        app.di2.searchModule,
        app.di2.staffModule,
        app.di2.attendanceModule,
        app.di2.audioModule,
        app.di2.reelsModule,
        app.di2.hrModule,
        app.di2.hrLeaveModule,
        app.di2.payrollModule,
        app.di2.goodsModule,
        app.di2.accountsModule,
        app.di2.checkinModule,
        com.selvario.common.security.module,
        app.download.storageModule,
        app.download.repositoryModule(),
        app.di2.screensModule(dataDir),
        app.di2.chatModule,
        app.di2.paymentModule,
        app.di2.widgetsModule,
        app.di2.callsModule,
        app.di2.officeModule,
    )

    fun start(baseUrl: String = ApiConfig.baseUrl(), dataDir: File = dataDir()): Koin {
        // Recorded where ApiConfig reads it, so links built from ApiConfig name this server.
        System.setProperty("api.base.url", baseUrl)
        dataDir.mkdirs()
        FileKit.init(APP_NAME)
        AudioPlayerProvider.setProvider { StubAudioPlayer() }
        com.selvario.calls.CallServices.engineFactory = { com.selvario.calls.CallConnection(stubs.StubCallTransport()) }
        // One encrypted log per run in dataDir/logs; stop() ends it, so a later start begins another.
        Diagnostics.start(APP_NAME, APP_VERSION, dataDir)
        Diagnostics.logEnvironment()
        val koin = startKoin { modules(modules(dataDir, baseUrl)) }.koin
        koin.get<CheckinManager>().start()
        ScreenCaptureGuard.start()
        koin.get<com.selvario.chat.ChatStore>().ensureRealtime()
        return koin
    }

    fun stop() {
        org.koin.core.context.GlobalContext.getOrNull()?.getOrNull<CheckinManager>()?.close()
        org.koin.core.context.GlobalContext.getOrNull()?.getOrNull<app.di.AppCoroutineScope>()?.cancel()
        stopKoin()
        Diagnostics.shutdown()
    }
}

fun main() {
    val koin = AppStart.start()
    println("${AppStart.APP_NAME} ${AppStart.APP_VERSION} started against ${ApiConfig.baseUrl()}")
    Runtime.getRuntime().addShutdownHook(Thread { AppStart.stop() })
    CountDownLatch(1).await()
}
