package testsupport

import app.AppStart
import java.nio.file.Files
import org.koin.core.Koin
import preferences.PreferenceStore
import stubs.StubServer
import stubs.StubUser

/**
 * One program run for a test: the stub server in-process on a free port and the program's own
 * start pointed at it, with a fresh app data folder.
 */
class TestApp : AutoCloseable {
    val server = StubServer(0)
    val port = server.start()
    val baseUrl = "http://127.0.0.1:$port/"
    val dataDir = Files.createTempDirectory("app-data").toFile()
    val koin: Koin = AppStart.start(baseUrl, dataDir)

    /** Sets the preferences a signed-in user has. */
    fun signIn(userId: String): StubUser {
        val user = server.state.user(userId)!!
        val prefs = koin.get<PreferenceStore>()
        prefs.putString("token", user.token)
        prefs.putString("student_id", user.id)
        prefs.putString("user_role", user.role)
        prefs.putString("name", user.name)
        return user
    }

    inline fun <reified T : Any> get(): T = koin.get()

    override fun close() {
        AppStart.stop()
        server.stop()
        dataDir.deleteRecursively()
    }
}
