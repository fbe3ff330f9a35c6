package app.di

import org.koin.dsl.module

// App modules
val appModule = module {
    // Coroutine Scope
    single { AppCoroutineScope() }
}
