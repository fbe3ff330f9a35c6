package office

import app.net.authenticatedClient
import com.selvario.chat.office.OfficeApiClient
import java.io.File
import java.nio.file.Files
import preferences.PreferenceStore
import testsupport.TestApp

/** Another member of staff on their own device: an office client with their token. */
fun TestApp.officeAs(userId: String): OfficeApiClient {
    val prefs = PreferenceStore(File(Files.createTempDirectory("other").toFile(), "prefs.properties"))
    prefs.putString("token", server.state.user(userId)!!.token)
    return OfficeApiClient(authenticatedClient(prefs, baseUrl))
}
