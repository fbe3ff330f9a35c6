/*
 * Stand-in for the school API server's student-screen routes, which can't be had here: the
 * profile with its devices, sign-out and account deletion (`v1/app/user/...`), PDF note access,
 * public download and the note file (`v1/app/notes/...`), course and package detail pages and a
 * chapter's items (`v1/app/courses/...`, `v1/app/packages/...`), and one-time codes
 * (`v1/app/auth/otp`). Answers are computed from [StubState] (users, courses, content,
 * enrolments) and the [ScreensStore] beside it, seeded from screens-seed.json (e-mail, phone and
 * password per user, packages, chapter headings). A signed-out token and a deleted account are
 * refused on every `v1` call; note access follows the enrolments and records the device.
 */
package stubs

import com.selvario.models.AccountDeletionData
import com.selvario.models.ChapterData
import com.selvario.models.ChapterItem
import com.selvario.models.ChapterItemsResponse
import com.selvario.models.ChaptersWrapper
import com.selvario.models.CourseDetailContent
import com.selvario.models.CourseDetailResponse
import com.selvario.models.DeviceEntry
import com.selvario.models.NoteAccessData
import com.selvario.models.NoteAccessInfo
import com.selvario.models.NoteAccessResponse
import com.selvario.models.NoteRequest
import com.selvario.models.OtpRequest
import com.selvario.models.PricingWrapper
import com.selvario.models.ProfileUser
import com.selvario.models.PublicNoteDownloadData
import com.selvario.models.PublicNoteDownloadRequest
import com.selvario.models.PublicNoteDownloadRes
import com.selvario.models.StudentProfileData
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.security.MessageDigest
import java.time.Instant
import java.util.WeakHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
data class ScreensProfile(val userId: String, val email: String, val phone: String, val password: String)

@Serializable
data class ScreensPackage(val id: String, val title: String, val courses: List<String>, val price: Double)

/** A heading item in a chapter, with the content ids under it. */
@Serializable
data class ScreensHeading(val id: String, val courseId: String, val chapterId: String, val title: String, val children: List<String>)

@Serializable
data class ScreensSeed(
    val profiles: List<ScreensProfile> = emptyList(),
    val packages: List<ScreensPackage> = emptyList(),
    val headings: List<ScreensHeading> = emptyList(),
)

/** A one-time code the server sent. */
data class IssuedOtp(val target: String?, val email: String?, val purpose: String, val code: String)

/** The student screens' state beside [StubState]: profiles, devices, sessions, deletions and codes sent. */
class ScreensStore(private val state: StubState) {
    private val seed: ScreensSeed = stubJson.decodeFromString(
        ScreensSeed.serializer(),
        ScreensStore::class.java.getResource("/stubs/screens-seed.json")!!.readText(),
    )
    val packages = seed.packages
    private val profiles = seed.profiles.associateBy { it.userId }
    private val devices = mutableMapOf<String, MutableMap<String, DeviceEntry>>()
    private val signedOut = mutableSetOf<String>()
    private val deleted = mutableMapOf<String, String?>()
    private val otps = mutableListOf<IssuedOtp>()

    fun profile(userId: String): ScreensProfile? = profiles[userId]

    @Synchronized fun devices(userId: String): List<DeviceEntry> = devices[userId]?.values?.toList().orEmpty()
    @Synchronized fun seen(userId: String, request: NoteRequest) {
        devices.getOrPut(userId) { linkedMapOf() }[request.deviceId] =
            DeviceEntry(request.deviceId, request.deviceName, request.platform, Instant.now().toString())
    }

    @Synchronized fun signOut(token: String) { signedOut += token }
    @Synchronized fun isSignedOut(token: String): Boolean = token in signedOut
    @Synchronized fun delete(userId: String, reason: String?) { deleted[userId] = reason }
    @Synchronized fun isDeleted(userId: String): Boolean = userId in deleted
    @Synchronized fun deletionReason(userId: String): String? = deleted[userId]

    @Synchronized fun issue(otp: IssuedOtp) { otps += otp }
    @Synchronized fun otps(): List<IssuedOtp> = otps.toList()

    /** The note's key for one device: the same note opened on another device gets another key. */
    fun noteKey(noteId: String, deviceId: String): String =
        MessageDigest.getInstance("SHA-256").digest("note:$noteId:device:$deviceId".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)

    fun note(id: String): StubContent? = state.content.firstOrNull { it.id == id && (it.itemType == "pdf" || it.itemType == "document") }

    fun mayOpen(userId: String, content: StubContent): Boolean = content.isFree || state.isEnrolled(userId, content.courseId)

    /** A small PDF standing for the note's file. */
    fun pdf(content: StubContent): ByteArray {
        val head = "%PDF-1.4\n% ${content.title}\n1 0 obj << /Type /Catalog >> endobj\n"
        return (head + "%".repeat(48_000) + "\n%%EOF\n").toByteArray()
    }

    fun chapterIds(courseId: String): List<String> = state.content.filter { it.courseId == courseId }.map { it.chapterId }.distinct()

    fun chaptersSection(courseId: String, title: String, order: Int) = CourseDetailContent(
        id = "chapters-$courseId", type = "chapters", order = order,
        chaptersWrapper = ChaptersWrapper(title = title, chapters = chapterIds(courseId).map { ChapterData() }, showDropdown = true, initiallyOpen = false),
    )

    fun pricingSection(id: String, name: String, price: Double, order: Int) = CourseDetailContent(
        id = "pricing-$id", type = "pricing", order = order, showWhenPurchased = false,
        pricingWrapper = listOf(
            PricingWrapper(id = "plan-$id", planName = name, planType = if (price > 0) "paid" else "free", listPrice = price, discountedPrice = price)
        ),
    )

    fun items(courseId: String, chapterId: String): List<ChapterItem> {
        val headings = seed.headings.filter { it.courseId == courseId && it.chapterId == chapterId }
        val content = state.content.filter { it.courseId == courseId && it.chapterId == chapterId }
        return headings.mapIndexed { i, h ->
            ChapterItem(id = h.id, courseId = courseId, chapterId = chapterId, itemType = "heading", title = h.title, order = i,
                hasChildren = h.children.isNotEmpty(), childrenCount = h.children.size)
        } + content.mapIndexed { i, c ->
            val parent = headings.firstOrNull { c.id in it.children }
            ChapterItem(id = c.id, courseId = courseId, chapterId = chapterId, itemType = c.itemType, title = c.title,
                order = headings.size + i, parentItemId = parent?.id, parentItemTitle = parent?.title,
                isFree = c.isFree, duration = c.duration.toLong())
        }
    }
}

private val screensStores = WeakHashMap<StubState, ScreensStore>()

/** The student screens' store of this server. */
fun StubState.screensStore(): ScreensStore = synchronized(screensStores) { screensStores.getOrPut(this) { ScreensStore(this) } }

private suspend fun ApplicationCall.respondWith(envelope: JsonObject) =
    respondJson(HttpStatusCode.OK, JsonObject(mapOf("success" to JsonPrimitive(true)) + envelope))

private suspend fun ApplicationCall.noteAsked(store: ScreensStore, id: String?): StubContent? {
    val note = id?.let { store.note(it) }
    if (note == null) { fail(HttpStatusCode.NotFound, "not_found", "This note does not exist"); return null }
    if (!store.mayOpen(user.id, note)) { fail(HttpStatusCode.Forbidden, "not_purchased", "Buy the course to open this note"); return null }
    return note
}

fun Route.screensRoutes(state: StubState) {
    val store = state.screensStore()
    // A code is asked for before signing in.
    publicPaths += "/v1/app/auth/otp"

    // A signed-out token or a deleted account no longer opens any `v1` call.
    install(createRouteScopedPlugin("ScreensSessions") {
        onCall { call ->
            val user = runCatching { call.user }.getOrNull() ?: return@onCall
            if (store.isSignedOut(user.token) || store.isDeleted(user.id)) {
                call.fail(HttpStatusCode.Unauthorized, "unauthorized", "Sign in again")
            }
        }
    })

    route("app/user") {
        get("profile") {
            val user = call.user
            val profile = store.profile(user.id)
            call.ok(StudentProfileData.serializer(), StudentProfileData(
                ProfileUser(user.id, user.name, profile?.email, profile?.phone, user.role, store.devices(user.id))
            ))
        }
        post("logout") {
            store.signOut(call.user.token)
            state.chat().closeSockets(call.user.id, call.user.token)
            call.ok()
        }
        post("account-deletion") {
            val body = stubJson.parseToJsonElement(call.receiveText()).jsonObject
            val password = body["password"]?.jsonPrimitive?.contentOrNull
            if (password == null || password != store.profile(call.user.id)?.password) {
                call.fail(HttpStatusCode.Forbidden, "wrong_password", "The password is not correct")
                return@post
            }
            store.delete(call.user.id, body["reason"]?.jsonPrimitive?.contentOrNull)
            call.ok(AccountDeletionData.serializer(), AccountDeletionData(true, "Your account has been deleted"))
        }
    }

    route("app/notes") {
        post("access") {
            val request = stubJson.decodeFromString(NoteRequest.serializer(), call.receiveText())
            val note = call.noteAsked(store, request.id) ?: return@post
            store.seen(call.user.id, request)
            val origin = call.request.origin
            val course = state.courses.firstOrNull { it.id == note.courseId }
            val answer = NoteAccessResponse(
                data = NoteAccessData(
                    url = "${origin.scheme}://${origin.serverHost}:${origin.serverPort}/v1/app/notes/${note.id}/file",
                    key = store.noteKey(note.id, request.deviceId),
                ),
                info = NoteAccessInfo(
                    title = note.title, courseTitle = course?.title, courseId = note.courseId, subjectTitle = course?.title,
                    chapterName = note.chapterTitle, chapterId = note.chapterId, tags = listOf(note.itemType),
                    isFree = note.isFree, isFavourite = false, isPurchased = state.isEnrolled(call.user.id, note.courseId),
                ),
                chapters = emptyList(),
            )
            call.respondWith(stubJson.encodeToJsonElement(NoteAccessResponse.serializer(), answer).jsonObject)
        }
        post("public-download") {
            val request = stubJson.decodeFromString(PublicNoteDownloadRequest.serializer(), call.receiveText())
            val note = call.noteAsked(store, request.id) ?: return@post
            val origin = call.request.origin
            val answer = PublicNoteDownloadRes(PublicNoteDownloadData(
                url = "${origin.scheme}://${origin.serverHost}:${origin.serverPort}/v1/app/notes/${note.id}/file",
                fileName = "${note.title}.pdf",
            ))
            call.respondWith(stubJson.encodeToJsonElement(PublicNoteDownloadRes.serializer(), answer).jsonObject)
        }
        get("{id}/file") {
            val note = call.noteAsked(store, call.parameters["id"]) ?: return@get
            call.respondBytes(store.pdf(note), ContentType.Application.Pdf)
        }
    }

    get("app/courses/{id}/details") {
        val course = state.courses.firstOrNull { it.id == call.parameters["id"] }
            ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "This course does not exist")
        call.ok(CourseDetailResponse.serializer(), CourseDetailResponse(
            courseContent = listOf(
                store.chaptersSection(course.id, "Course Content", 1),
                store.pricingSection(course.id, course.title, course.price, 2),
            ),
            isPurchased = state.isEnrolled(call.user.id, course.id),
        ))
    }

    get("app/packages/{id}/details") {
        val pack = store.packages.firstOrNull { it.id == call.parameters["id"] }
            ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "This package does not exist")
        val courses = pack.courses.mapNotNull { id -> state.courses.firstOrNull { it.id == id } }
        call.ok(CourseDetailResponse.serializer(), CourseDetailResponse(
            courseContent = courses.mapIndexed { i, c -> store.chaptersSection(c.id, c.title, i + 1) } +
                store.pricingSection(pack.id, pack.title, pack.price, courses.size + 1),
            isPurchased = courses.all { state.isEnrolled(call.user.id, it.id) },
        ))
    }

    get("app/courses/{courseId}/chapters/{chapterId}/items") {
        val courseId = call.parameters["courseId"]!!
        val chapterId = call.parameters["chapterId"]!!
        if (state.courses.none { it.id == courseId } || chapterId !in store.chapterIds(courseId)) {
            return@get call.fail(HttpStatusCode.NotFound, "not_found", "This chapter does not exist")
        }
        call.ok(ChapterItemsResponse.serializer(), ChapterItemsResponse(store.items(courseId, chapterId)))
    }

    post("app/auth/otp") {
        val request = stubJson.decodeFromString(OtpRequest.serializer(), call.receiveText())
        val phone = request.target?.takeIf { it.isNotBlank() }
        val email = request.email?.takeIf { it.isNotBlank() }
        if ((request.type == "phone" && phone == null) || (phone == null && email == null)) {
            return@post call.fail(HttpStatusCode.BadRequest, "invalid_target", "Enter a phone number or e-mail")
        }
        val known = state.users.any { u -> store.profile(u.id)?.let { it.phone == phone || it.email == email } == true }
        if (request.purpose == "password_reset" && !known) {
            return@post call.fail(HttpStatusCode.NotFound, "no_account", "No account uses this phone or e-mail")
        }
        if (request.purpose == "registration" && known) {
            return@post call.fail(HttpStatusCode.Conflict, "already_registered", "An account already uses this phone or e-mail")
        }
        // This stub only adds the code to the store's list, where otps() reads it back. Unlike a
        // one-time-code service, which delivers the code, it sends nothing to the phone or e-mail,
        // and nothing here enforces the expiresIn of 300.
        val code = (100000..999999).random().toString()
        store.issue(IssuedOtp(phone, email, request.purpose, code))
        call.ok(buildJsonObject { put("message", "OTP sent"); put("expiresIn", 300) })
    }
}
