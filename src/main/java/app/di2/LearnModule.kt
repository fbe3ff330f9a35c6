/*
 * Registers one app-wide LearnViewModel whose repository talks over the client under
 * HttpQualifiers.primary().
 */
package app.di2

import app.net.HttpQualifiers
import com.selvario.learn.LearnRepository
import com.selvario.learn.LearnViewModel
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

// Learn: the shared LearnViewModel over the LearnRepository on the authenticated client.
val learnModule: Module = module {
        single<LearnViewModel> {
            provideLearnViewModel(this, it)
        }
}

/**
 * The LearnRepository is made inside this provider, so no other Koin definition shares it.
 */
private fun provideLearnViewModel(scope: Scope, params: ParametersHolder) =
    LearnViewModel(
        repository = LearnRepository(scope.get(HttpQualifiers.primary())),

    )
