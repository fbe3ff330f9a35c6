package app.di2

import app.auth.ui.ProfileViewModel
import app.belrafen.PdfViewModel
import app.coursedetail.CourseDetailViewModel
import app.downloads.DownloadsViewModel
import app.net.HttpQualifiers
import app.storage.PdfNoteStore
import auth.password.CreatePasswordViewModel
import java.io.File
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import repository.AuthRepository
import search2.CourseRepository
import search2.NoteRepository
import search2.UserRepository

private fun provideUserRepository(scope:Scope, params: ParametersHolder) =
    UserRepository(
        client = scope.get(HttpQualifiers.primary()),
        errorMapper = scope.get()
    )

/**
 * Student screens: profile, PDF notes, course and package detail, downloads and create password,
 * with the repositories they call. Each view model reads its route from the SavedStateHandle
 * given as a parameter. PDF notes are kept under dataDir/notes.
 */
fun screensModule(dataDir: File): Module = module {
    // Callers must resolve by the declared type, e.g. get<UserRepository>(); asking for the
    // provider's concrete return type finds no definition.
    single<UserRepository> {
        // it holds the parameters passed to the first get of this type only; the instance is
        // then cached, so parameters passed to later gets are ignored.
        provideUserRepository(this, it)
    }
    single { NoteRepository(get(HttpQualifiers.primary()), get()) }
    single { CourseRepository(get(HttpQualifiers.primary()), get()) }
    single { AuthRepository(get(HttpQualifiers.primary()), get()) }
    single { PdfNoteStore(File(dataDir, "notes")) }
    factoryOf(::CourseDetailViewModel)
    factoryOf(::ProfileViewModel)
    factoryOf(::DownloadsViewModel)
    factoryOf(::PdfViewModel)
    factoryOf(::CreatePasswordViewModel)
}
