package chat

import api.ApiResult
import app.net.authenticatedClient
import com.selvario.chat.ChatApiClient
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import preferences.PreferenceStore
import testsupport.TestApp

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

/** Waits (up to [ms]) until [check] gives a value. */
suspend fun <T : Any> eventually(ms: Long = 30_000, check: suspend () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (true) {
        check()?.let { return it }
        if (System.currentTimeMillis() > end) error("condition not met in $ms ms")
        delay(50)
    }
}
