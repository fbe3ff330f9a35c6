/*
 * Stand-in for the server's audio routes (`v1/app/audio/...`). The catalogue is built from the
 * seeded courses (one audio book of three parts per course; a course priced 0 is free; the
 * parts of course c2 are encrypted). Access follows StubState's enrolments; favourites, listening
 * positions, speeds and play counts are kept in memory per user and show in every later answer.
 */
package stubs

import com.selvario.audio.AudioAccess
import com.selvario.audio.AudioBook
import com.selvario.audio.AudioBookView
import com.selvario.audio.AudioConfig
import com.selvario.audio.AudioCourse
import com.selvario.audio.AudioFav
import com.selvario.audio.AudioFound
import com.selvario.audio.AudioHome
import com.selvario.audio.AudioItemInfo
import com.selvario.audio.AudioItemView
import com.selvario.audio.AudioOnBody
import com.selvario.audio.AudioPage
import com.selvario.audio.AudioPlay
import com.selvario.audio.AudioPlayBody
import com.selvario.audio.AudioPrice
import com.selvario.audio.AudioProgressBody
import com.selvario.audio.AudioSaved
import com.selvario.audio.AudioSection
import com.selvario.audio.AudioTrack
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.security.MessageDigest
import java.util.Base64

/** One catalogue track: a part of a course's audio book. */
data class StubAudioPart(val id: String, val bookId: String, val courseId: String, val part: Int, val title: String,
    val duration: Int, val encrypted: Boolean)

/** A user's listening of one track. */
data class StubListen(val pos: Int = 0, val done: Boolean = false, val secs: Int = 0, val speed: Double = 1.0, val at: Long = 0)

class AudioStubData(private val state: StubState) {
    val books: Map<String, StubCourse> = state.courses.associateBy { "b-${it.id}" }
    val parts: List<StubAudioPart> = state.courses.flatMap { c ->
        (1..3).map { n -> StubAudioPart("${c.id}-t$n", "b-${c.id}", c.id, n, "${c.title}, part $n", 60 * (n + 1), c.id == "c2") }
    }
    private val favs = mutableMapOf<String, MutableSet<String>>()
    private val listens = mutableMapOf<Pair<String, String>, StubListen>()
    private val plays = mutableMapOf<String, Int>()
    private var stamp = 0L

    fun part(id: String) = parts.firstOrNull { it.id == id }
    fun free(courseId: String) = state.courses.firstOrNull { it.id == courseId }?.price == 0.0
    fun allowed(userId: String, courseId: String) = free(courseId) || state.isEnrolled(userId, courseId)

    fun course(courseId: String): AudioCourse? = state.courses.firstOrNull { it.id == courseId }?.let {
        AudioCourse(it.id, it.title, price = AudioPrice(list = it.price, sale = it.price, free = it.price == 0.0))
    }

    fun access(userId: String, courseId: String) =
        if (allowed(userId, courseId)) AudioAccess(allowed = true)
        else AudioAccess(allowed = false, reason = "purchase_needed", course = course(courseId))

    @Synchronized fun listen(userId: String, trackId: String) = listens[userId to trackId] ?: StubListen()
    @Synchronized fun isFav(userId: String, id: String) = favs[userId]?.contains(id) == true

    @Synchronized fun setFav(userId: String, id: String, on: Boolean): Boolean {
        val set = favs.getOrPut(userId) { mutableSetOf() }
        return if (on) set.add(id) else set.remove(id)
    }

    @Synchronized fun record(userId: String, body: AudioProgressBody): Int = body.items.count { item ->
        if (part(item.trackId) == null) return@count false
        val was = listen(userId, item.trackId)
        listens[userId to item.trackId] = StubListen(
            pos = item.pos, done = item.done || (was.done && !item.started), secs = was.secs + item.secs,
            speed = item.speed ?: was.speed, at = ++stamp,
        )
        if (item.started) plays[item.trackId] = (plays[item.trackId] ?: 0) + 1
        true
    }

    @Synchronized fun recent(userId: String): List<String> =
        listens.filterKeys { it.first == userId }.entries.sortedByDescending { it.value.at }.map { it.key.second }

    @Synchronized fun plays(id: String) = plays[id] ?: 0

    fun track(userId: String, p: StubAudioPart): AudioTrack {
        val l = listen(userId, p.id)
        return AudioTrack(
            id = p.id, title = p.title, author = "Selvario", duration = p.duration, bookId = p.bookId,
            bookTitle = bookTitle(p.bookId), part = p.part, free = free(p.courseId), plays = plays(p.id),
            encrypted = p.encrypted, pos = if (l.done) 0 else l.pos, done = l.done, fav = isFav(userId, p.id),
            locked = !allowed(userId, p.courseId), speed = l.speed,
        )
    }

    fun bookTitle(bookId: String) = books[bookId]?.let { "${it.title} audio" }

    fun book(bookId: String): AudioBook? = books[bookId]?.let { c ->
        val own = parts.filter { it.bookId == bookId }
        AudioBook(bookId, bookTitle(bookId)!!, "Selvario", "Selvario", "book", "", own.size, own.sumOf { it.duration },
            free(c.id), own.sumOf { plays(it.id) })
    }

    fun bookEntry(userId: String, bookId: String): AudioTrack {
        val b = book(bookId)!!
        return AudioTrack(kind = "book", id = bookId, title = b.title, author = b.author, duration = b.duration,
            free = b.free, plays = b.plays, fav = isFav(userId, bookId), locked = !allowed(userId, books[bookId]!!.id),
            parts = b.parts, narrator = b.narrator)
    }

    fun entries(userId: String, kind: String?): List<AudioTrack> = when (kind) {
        "book" -> books.keys.map { bookEntry(userId, it) }
        "track" -> parts.map { track(userId, it) }
        else -> books.keys.map { bookEntry(userId, it) } + parts.map { track(userId, it) }
    }

    /** The content key of a track, wrapped for one user: see keys.KeyBundleDecoder. */
    fun keyBundle(userId: String, trackId: String): String {
        val key = sha256("audio-key:$trackId").copyOf(16)
        val pad = sha256(userId)
        val wrapped = ByteArray(key.size) { i -> (key[i].toInt() xor pad[i].toInt()).toByte() }
        return "k1.$userId.${Base64.getUrlEncoder().withoutPadding().encodeToString(wrapped)}"
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

    /** The grant for one track, as `play` answers it and the item view carries it. */
    fun grant(userId: String, p: StubAudioPart, enc: Boolean, itemId: String?): AudioPlay {
        val l = listen(userId, p.id)
        val track = track(userId, p)
        val base = AudioPlay(track = track, itemId = itemId, courseId = p.courseId, pos = if (l.done) 0 else l.pos,
            speed = l.speed, encrypted = p.encrypted)
        return when {
            !allowed(userId, p.courseId) -> base.copy(reason = "purchase_needed", course = course(p.courseId))
            p.encrypted && !enc -> base.copy(reason = "update_needed")
            else -> base.copy(allowed = true, url = "stub-media/${p.id}.m3u8",
                keyBundle = if (p.encrypted) keyBundle(userId, p.id) else null)
        }
    }
}

private fun <T> List<T>.pageOf(page: Int, limit: Int): AudioPage = AudioPage(
    @Suppress("UNCHECKED_CAST") (drop((page - 1).coerceAtLeast(0) * limit).take(limit) as List<AudioTrack>),
    page, size > page * limit,
)

fun Route.audioRoutes(state: StubState) {
    val data = AudioStubData(state)
    route("app/audio") {
        get("config") {
            if (call.user.role != "student") return@get call.fail(HttpStatusCode.Forbidden, "audio_off", "Audio is for students")
            call.ok(AudioConfig.serializer(), AudioConfig(on = true, title = "Audio", subtitle = "Listen to your courses"))
        }
        get("home") {
            val u = call.user.id
            val sections = listOf(
                AudioSection("continue", "Continue listening", "row", "auto",
                    items = data.recent(u).mapNotNull { data.part(it) }.map { data.track(u, it) }.filter { it.pos > 0 && !it.done }),
                AudioSection("courses", "From your courses", source = "auto", more = "book",
                    items = data.books.values.filter { state.isEnrolled(u, it.id) }.map { data.bookEntry(u, "b-${it.id}") }),
                AudioSection("free", "Free to listen", source = "auto",
                    items = data.books.values.filter { data.free(it.id) }.map { data.bookEntry(u, "b-${it.id}") }),
            ).filter { it.items.isNotEmpty() }
            call.ok(AudioHome.serializer(), AudioHome(on = true, sections = sections))
        }
        get("list") {
            val q = call.parameters
            val all = data.entries(call.user.id, q["kind"]).filter { q["q"] == null || it.title.contains(q["q"]!!, ignoreCase = true) }
            val sorted = when (q["sort"]) {
                "popular" -> all.sortedByDescending { it.plays }
                "title" -> all.sortedBy { it.title }
                else -> all.reversed()
            }
            call.ok(AudioPage.serializer(), sorted.pageOf(q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 30))
        }
        get("search") {
            val text = call.parameters["q"].orEmpty()
            val hits = data.entries(call.user.id, null).filter { text.isNotBlank() && it.title.contains(text, ignoreCase = true) }
            call.ok(AudioFound.serializer(), AudioFound(tracks = hits.filter { !it.isBook }, books = hits.filter { it.isBook }))
        }
        get("mine") {
            val u = call.user.id
            val q = call.parameters
            val items = if (q["kind"] == "fav") data.entries(u, null).filter { it.fav }
                else data.recent(u).mapNotNull { data.part(it) }.map { data.track(u, it) }
            call.ok(AudioPage.serializer(), items.pageOf(q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 30))
        }
        get("books/{bookId}") {
            val u = call.user.id
            val bookId = call.parameters["bookId"]!!
            val course = data.books[bookId] ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such book")
            call.ok(AudioBookView.serializer(), AudioBookView(data.book(bookId), data.parts.filter { it.bookId == bookId }
                .map { data.track(u, it) }, data.access(u, course.id), call.parameters["itemId"]))
        }
        get("item/{itemId}") {
            val u = call.user.id
            val id = call.parameters["itemId"]!!
            val part = data.part(id)
            val course = data.books[id]
            val view = when {
                part != null -> data.grant(u, part, call.parameters["enc"] == "1", id).let { g ->
                    AudioItemView(AudioItemInfo(id, part.title, part.courseId, data.free(part.courseId)), "track", g.allowed,
                        g.reason, g.message, g.course, g.track, g.url, g.urlKind, g.encrypted, g.keyBundle, id, g.pos, g.speed)
                }
                course != null -> data.access(u, course.id).let { a ->
                    AudioItemView(AudioItemInfo(id, data.bookTitle(id)!!, course.id, data.free(course.id)), "book", a.allowed,
                        a.reason, course = a.course, itemId = id, book = data.book(id),
                        parts = data.parts.filter { it.bookId == id }.map { data.track(u, it) }, access = a)
                }
                else -> return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such item")
            }
            call.ok(AudioItemView.serializer(), view)
        }
        post("play") {
            val body = stubJson.decodeFromString(AudioPlayBody.serializer(), call.receiveText())
            val part = data.part(body.trackId) ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such track")
            call.ok(AudioPlay.serializer(), data.grant(call.user.id, part, body.enc, body.itemId))
        }
        post("progress") {
            val body = stubJson.decodeFromString(AudioProgressBody.serializer(), call.receiveText())
            call.ok(AudioSaved.serializer(), AudioSaved(data.record(call.user.id, body)))
        }
        put("tracks/{id}/favourite") {
            val id = call.parameters["id"]!!
            if (data.part(id) == null && id !in data.books) return@put call.fail(HttpStatusCode.NotFound, "not_found", "No such track")
            val on = stubJson.decodeFromString(AudioOnBody.serializer(), call.receiveText()).on
            val changed = data.setFav(call.user.id, id, on)
            call.ok(AudioFav.serializer(), AudioFav(fav = on, changed = changed))
        }
    }
}
