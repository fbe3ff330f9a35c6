package defaults

import org.koin.core.context.GlobalContext
import preferences.PreferenceStore

/** The sign-up details kept in the preferences, for screens opened without a route. */
object PasswordDefaults {
    private fun prefs(): PreferenceStore = GlobalContext.get().get()

    fun name(): String = prefs().getString("name").orEmpty()

    fun phone(): String = prefs().getString("phone_number").orEmpty()

    fun email(): String = prefs().getString("user_email").orEmpty()

    fun isPasswordReset(): Boolean? = prefs().getString("is_password_reset")?.toBooleanStrictOrNull()
}
