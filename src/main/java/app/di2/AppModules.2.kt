package app.di2

import app.net.httpClientQualifier
import preferences.PreferenceStore
import io.ktor.client.HttpClient
import org.koin.dsl.module

object AppModules {
    /**
     * The definitions for this module come from registerDefinitions, which receives the module DSL
     * receiver.
     */
    private val appModule = module { registerDefinitions(this) }
}
