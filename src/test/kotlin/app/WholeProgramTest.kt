/*
 * Checks that, after a sign-in, every Koin definition the started program registered can be built.
 * Each distinct definition is fetched by its primary type and qualifier, with a SavedStateHandle
 * holding the route arguments listed for that simple class name, or an empty one. Failures are
 * gathered as text so a single assertion reports all of them.
 */
package app

import androidx.lifecycle.SavedStateHandle
import kotlin.test.Test
import kotlin.test.assertTrue
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.parametersOf
import testsupport.TestApp

class WholeProgramTest {
    /** The routes the view models read, as the program's navigation hands them in. */
    private val routes = mapOf(
        "CourseDetailViewModel" to mapOf("courseId" to "c1", "type" to "course"),
        "PaymentViewModel" to mapOf("courseId" to "c1", "courseSlug" to "physics", "productType" to "course"),
        "PdfViewModel" to mapOf("itemId" to "n1", "title" to "Newton's laws notes"),
        "CreatePasswordViewModel" to mapOf("name" to "New Student", "phone" to "9811111111"),
    )

    @OptIn(KoinInternalApi::class)
    @Test
    fun `every definition the start loads resolves`() = TestApp().use { app ->
        app.signIn("s1")
        // Several registry entries can point at one definition, so distinct keeps each definition
        // checked once.
        val definitions = app.koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        val failed = definitions.mapNotNull { def ->
            val route = routes[def.primaryType.simpleName].orEmpty()
            runCatching { app.koin.get<Any>(def.primaryType, def.qualifier) { parametersOf(SavedStateHandle(route)) } }
                .exceptionOrNull()?.let { "${def.primaryType.simpleName}: $it" }
        }
        // Guards against a vacuous pass, where a nearly empty registry would leave nothing to
        // fail.
        assertTrue(definitions.size > 20)
        assertTrue(failed.isEmpty(), failed.joinToString("\n"))
    }
}
