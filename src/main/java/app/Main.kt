package app

import app.net.networkModule
import config.ApiConfig
import io.github.vinceglb.filekit.FileKit
import java.io.File
import java.util.concurrent.CountDownLatch
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import preferences.PreferenceStore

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
        app.di2.paymentModule,
    )

    fun start(baseUrl: String = ApiConfig.baseUrl(), dataDir: File = dataDir()): Koin {
        dataDir.mkdirs()
        FileKit.init(APP_NAME)
        val koin = startKoin { modules(modules(dataDir, baseUrl)) }.koin
        return koin
    }

    fun stop() {
        stopKoin()
    }
}

fun main() {
    val koin = AppStart.start()
    println("${AppStart.APP_NAME} ${AppStart.APP_VERSION} started against ${ApiConfig.baseUrl()}")
    Runtime.getRuntime().addShutdownHook(Thread { AppStart.stop() })
    CountDownLatch(1).await()
}
