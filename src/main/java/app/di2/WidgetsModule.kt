package app.di2

import api.HomeApi
import api.NotificationApi
import app.net.HttpQualifiers
import com.selvario.widgets.WidgetRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import preferences.PreferenceStore

/** Widgets: the snapshot repository over notifications, the home feed, search and the chat store. */
val widgetsModule = module {
        single<WidgetRepository> {
            provideWidgetRepository(this, it)
        }
}

        /**
         * Returns true only when the store resolves, the read succeeds and the value is not blank.
         * A thrown error counts as absent.
         */
        private fun isStudentIdPresent(scope: Scope): Boolean {
             return runCatching { scope.get<PreferenceStore>().getString("student_id") }
                .getOrNull().isNullOrBlank()
                .let { !it }
        }

        private fun provideWidgetRepository(scope: Scope, params: ParametersHolder): WidgetRepository {
            // isOnline is evaluated only when the repository calls it, not at construction.
            return WidgetRepository(
                notificationApi = NotificationApi(scope.get(HttpQualifiers.primary()), scope.get()),
                homeApi = HomeApi(scope.get(HttpQualifiers.primary()), scope.get()),
                searchApi = scope.get(),
                chatStore =scope.get(),
                isOnline = { isStudentIdPresent(scope) }     // <- "has a student id", i.e. signed in
            )
        }
