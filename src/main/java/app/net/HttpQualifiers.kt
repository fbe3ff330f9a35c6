package app.net

import config.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.bearerAuth
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import preferences.PreferenceStore

/**
 * Names of the HttpClient definitions. Every name resolves the one authenticated API client.
 */
object HttpQualifiers {
    private val api: Qualifier = named("api")

    val client: Qualifier get() = api

    fun primary(): Qualifier = api
    fun secondary(): Qualifier = api
    fun defaultQualifier(): Qualifier = api
    fun sourceQualifier(): Qualifier = api

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; isLenient = true }
    fun json(): Json = json
}

fun httpClientQualifier(): Qualifier = HttpQualifiers.primary()

/**
 * The API client: base URL from [ApiConfig], the signed-in user's `token` preference as a bearer
 * token, JSON bodies, and no exception on error statuses, since the repositories read the status.
 */
fun authenticatedClient(prefs: PreferenceStore, baseUrl: String = ApiConfig.baseUrl()): HttpClient = HttpClient {
    expectSuccess = false
    install(ContentNegotiation) { json(HttpQualifiers.json()) }
    install(HttpTimeout) {
        requestTimeoutMillis = 180_000
        connectTimeoutMillis = 30_000
        socketTimeoutMillis = 60_000
    }
    install(WebSockets)
    install(DefaultRequest) {
        url(baseUrl)
        prefs.getString("token")?.takeIf { it.isNotBlank() }?.let { bearerAuth(it) }
    }
}

fun networkModule(baseUrl: String = ApiConfig.baseUrl()) = module {
    single(HttpQualifiers.primary()) { authenticatedClient(get(), baseUrl) }
}
