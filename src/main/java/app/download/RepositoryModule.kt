package app.download

import org.koin.core.module.Module
import org.koin.dsl.module

// Builds a fresh module on every call.
internal fun repositoryModule(): Module = module {
    // Koin creates one DownloadRepositoryImpl per application, on first request.
    single<DownloadRepository> { DownloadRepositoryImpl() }
}
