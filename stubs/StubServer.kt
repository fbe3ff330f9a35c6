/*
 * Stand-in for the school's API server, which can't be had here: a small ktor-server-cio app on
 * 127.0.0.1 with its state in memory, seeded from seed.json. Each feature's `v1/...` routes live
 * in their own file (`<Feature>Routes.kt`) and answer from that state.
 */
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class StubUser(val token: String, val id: String, val role: String, val name: String)

@Serializable
data class StubCourse(val id: String, val title: String, val slug: String = id, val price: Double = 0.0)

/** A piece of course content (video, note, test), uploaded some hours before the server started. */
@Serializable
data class StubContent(
    val id: String, val courseId: String, val type: String, val itemType: String, val title: String,
    val chapterId: String, val chapterTitle: String, val uploadedHoursAgo: Long,
    val duration: Int = 0, val pageCount: Int = 0, val isFree: Boolean = false,
)

@Serializable
data class StubSeed(
    val users: List<StubUser>,
    val courses: List<StubCourse> = emptyList(),
    val enrolments: Map<String, List<String>> = emptyMap(),
    val content: List<StubContent> = emptyList(),
)

/** The server's state: who the users are and what each one may open. Feature files keep their own maps beside it. */
class StubState(seed: StubSeed) {
    val users: List<StubUser> = seed.users
    val courses: List<StubCourse> = seed.courses
    val content: List<StubContent> = seed.content
    val startedAtMillis: Long = System.currentTimeMillis()
    private val enrolled: MutableMap<String, MutableSet<String>> =
        seed.enrolments.mapValues { it.value.toMutableSet() }.toMutableMap()

    fun userByToken(token: String): StubUser? = users.firstOrNull { it.token == token }
    fun user(id: String): StubUser? = users.firstOrNull { it.id == id }

    @Synchronized fun isEnrolled(userId: String, courseId: String): Boolean = enrolled[userId]?.contains(courseId) == true
    @Synchronized fun enrol(userId: String, courseId: String) { enrolled.getOrPut(userId) { mutableSetOf() } += courseId }

    companion object {
        fun seeded(): StubState {
            val text = StubState::class.java.getResource("/stubs/seed.json")!!.readText()
            return StubState(stubJson.decodeFromString(StubSeed.serializer(), text))
        }
    }
}

val stubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false; isLenient = true }

private val userKey = AttributeKey<StubUser>("stubUser")

/** The signed-in user of this request (the bearer token's). */
val ApplicationCall.user: StubUser get() = attributes[userKey]

/** `{success, data, code, message}`, the envelope most of the app's clients decode. */
suspend fun ApplicationCall.ok(data: JsonElement = JsonNull) = respondJson(HttpStatusCode.OK, buildJsonObject {
    put("success", true); put("data", data)
})

suspend fun <T> ApplicationCall.ok(serializer: KSerializer<T>, value: T) = ok(stubJson.encodeToJsonElement(serializer, value))

suspend fun ApplicationCall.fail(status: HttpStatusCode, code: String, message: String) = respondJson(status, buildJsonObject {
    put("success", false); put("code", code); put("message", message)
})

suspend fun ApplicationCall.respondJson(status: HttpStatusCode, body: JsonElement) =
    respondText(body.toString(), ContentType.Application.Json, status)

class BearerConfig { lateinit var state: StubState }

/** `v1` paths also answered without a bearer token (the device check-in runs before sign-in); feature files add theirs. */
val publicPaths: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

/** Every `v1` call needs the bearer token of a known user; others get 401. */
private val BearerUsers = createRouteScopedPlugin("BearerUsers", ::BearerConfig) {
    val state = pluginConfig.state
    onCall { call ->
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        val user = token?.let { state.userByToken(it) }
        if (user != null) call.attributes.put(userKey, user)
        else if (call.request.path() !in publicPaths) call.fail(HttpStatusCode.Unauthorized, "unauthorized", "Sign in again")
    }
}

class StubServer(private val port: Int = 0, val state: StubState = StubState.seeded()) {
    private var server: EmbeddedServer<*, *>? = null

    /** Starts listening on 127.0.0.1 and returns the port. */
    fun start(): Int {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(ContentNegotiation) { json(stubJson) }
            // Pings keep a quiet realtime socket alive under the app client's 60 s socket timeout.
            install(WebSockets) { pingPeriodMillis = 20_000 }
            routing {
                chatUploads(this@StubServer.state)
                hrFiles(this@StubServer.state)
                route("v1") {
                    install(BearerUsers) { this.state = this@StubServer.state }
                    featureRoutes(state)
                }
            }
        }
        s.start(wait = false)
        server = s
        return kotlinx.coroutines.runBlocking { s.engine.resolvedConnectors().first().port }
    }

    fun stop() { server?.stop(100, 500) }
}

/** Every feature's routes, each from its own file. */
private fun Route.featureRoutes(state: StubState) {
    learnRoutes(state)
    searchRoutes(state)
    staffRoutes(state)
    attendanceRoutes(state)
    audioRoutes(state)
    reelsRoutes(state)
    hrRoutes(state)
    accountsRoutes(state)
    goodsRoutes(state)
    checkinRoutes(state)
    screensRoutes(state)
    chatRoutes(state)
    paymentRoutes(state)
    widgetsRoutes(state)
    callsRoutes(state)
    officeRoutes(state)
}

fun main() {
    val port = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT") ?: "8080").toInt()
    val bound = StubServer(port).start()
    println("stub API server on http://127.0.0.1:$bound/")
    Thread.currentThread().join()
}
