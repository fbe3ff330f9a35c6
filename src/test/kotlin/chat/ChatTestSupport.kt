package chat

import api.ApiResult
import app.net.authenticatedClient
import com.selvario.chat.ChatApiClient
import java.io.File
import java.nio.file.Files
import preferences.PreferenceStore
import testsupport.TestApp
import testsupport.eventually

/** Another signed-in user of the same server, on their own client (as their own device would be). */
fun TestApp.otherUser(userId: String): ChatApiClient {
    val prefs = PreferenceStore(File(Files.createTempDirectory("other").toFile(), "prefs.properties"))
    prefs.putString("token", server.state.user(userId)!!.token)
    return ChatApiClient(authenticatedClient(prefs, baseUrl))
}

fun <T> ApiResult<T>.ok(): T = when (this) {
    is ApiResult.Success -> value
    is ApiResult.Failure -> error("expected success, got $this")
}
