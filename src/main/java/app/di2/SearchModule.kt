package app.di2

import app.net.HttpQualifiers
import errors.ErrorMapper
import org.koin.core.module.dsl.factoryOf
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import search.SearchViewModel
import search2.SearchRepository

private fun provideSearchRepository(scope: Scope, params: ParametersHolder) =
    SearchRepository(scope.get(HttpQualifiers.primary()), scope.get())

/** Content search: the repository and the view model (its `Search` route comes in as a SavedStateHandle parameter). */
val searchModule = module {
    single { ErrorMapper() }

    single<SearchRepository> {
        provideSearchRepository(this, it)
    }

    factoryOf(::SearchViewModel)
}
