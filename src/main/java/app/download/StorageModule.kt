/*
 * Koin module that registers one shared DownloadStorage instance for injection.
 */
package app.download

import org.koin.core.module.Module
import org.koin.dsl.module

internal val storageModule: Module = module {
    single<DownloadStorage> { DownloadStorage() }
}
