/*
 * Stand-in for the school's chat service, which can't be had here: `v1/app/chat/...` and the
 * realtime socket `v1/app/chat/ws`, answered from in-memory state beside StubState (one group per
 * course for its enrolled students and the staff, direct chats opened on demand). Users in one
 * conversation see each other's messages, reads and votes, and the socket pushes
 * `{type, payload}` events to the other members when one of them changes what they see. Each
 * group's first student has starred its quiz message (their starred list).
 * `/uploads/{key}` stands for the file storage an upload ticket points at (no token, like a
 * pre-signed URL).
 */
package stubs

import com.selvario.chat.ChatArchivedInfo
import com.selvario.chat.ChatCard
import com.selvario.chat.ChatCardItem
import com.selvario.chat.ChatClearResult
import com.selvario.chat.ChatContact
import com.selvario.chat.ChatContactInfo
import com.selvario.chat.ChatContacts
import com.selvario.chat.ChatEvent
import com.selvario.chat.ChatFilesPage
import com.selvario.chat.ChatForwardItem
import com.selvario.chat.ChatForwardResult
import com.selvario.chat.ChatGuests
import com.selvario.chat.ChatInfoPerson
import com.selvario.chat.ChatLastMessage
import com.selvario.chat.ChatListPage
import com.selvario.chat.ChatMedia
import com.selvario.chat.ChatMember
import com.selvario.chat.ChatMembersPage
import com.selvario.chat.ChatMessage
import com.selvario.chat.ChatMessageEvent
import com.selvario.chat.ChatMessageInfo
import com.selvario.chat.ChatMessagePage
import com.selvario.chat.ChatOpenedEvent
import com.selvario.chat.ChatPinned
import com.selvario.chat.ChatPinnedEvent
import com.selvario.chat.ChatPinnedResult
import com.selvario.chat.ChatPoll
import com.selvario.chat.ChatPresence
import com.selvario.chat.ChatQuiz
import com.selvario.chat.ChatQuizBoard
import com.selvario.chat.ChatQuizOption
import com.selvario.chat.ChatQuizRow
import com.selvario.chat.ChatQuizTally
import com.selvario.chat.ChatReadEvent
import com.selvario.chat.ChatReadResult
import com.selvario.chat.ChatReplyTo
import com.selvario.chat.ChatScheduled
import com.selvario.chat.ChatScheduledList
import com.selvario.chat.ChatSearchPage
import com.selvario.chat.ChatSendResult
import com.selvario.chat.ChatSettings
import com.selvario.chat.ChatSummary
import com.selvario.chat.ChatThemeResult
import com.selvario.chat.ChatUpdateEvent
import com.selvario.chat.ChatVoteOption
import com.selvario.chat.ChatVoteResult
import com.selvario.chat.ChatVoter
import com.selvario.chat.ChatVotesEvent
import com.selvario.chat.ChatVotesPage
import com.selvario.chat.ChatStreak
import com.selvario.chat.DisappearResult
import com.selvario.chat.OpenOnceResult
import com.selvario.chat.SendBody
import com.selvario.chat.SendNowResult
import com.selvario.chat.StarredItem
import com.selvario.chat.StarredPage
import com.selvario.chat.UploadTicket
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.readRemaining
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.io.readByteArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDate
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

private const val CHAT_PAGE = 3
private const val MAX_UPLOAD = 20L * 1024 * 1024

/** The chat service's state for one StubState. */
class ChatStub(val state: StubState) {
    class Conv(val id: String, val type: String, val title: String, val members: MutableMap<String, String>) {
        val messages = mutableListOf<ChatMessage>()
        var seq = 0L
        val lastRead = mutableMapOf<String, Long>()
        val archived = mutableSetOf<String>()
        val pinned = mutableSetOf<String>()
        val muted = mutableSetOf<String>()
        val locked = mutableSetOf<String>()
        val hidden = mutableSetOf<String>()
        val notifications = mutableMapOf<String, Pair<Long, Boolean>>()
        val settings = mutableMapOf<String, String>()
        var settingsVersion = 0L
        val clearedSeq = mutableMapOf<String, Long>()
        var disappearSeconds = 0L
        var theme: String? = null
        var pinnedSeq: Long? = null
        var avatar: String? = null
        val votes = mutableMapOf<Long, MutableMap<String, List<Int>>>()
        val opens = mutableMapOf<Long, MutableSet<String>>()
        /** The seqs each user has starred. */
        val starred = mutableMapOf<String, MutableSet<Long>>()
    }

    class Upload(val key: String, val owner: String, val mime: String, val name: String, val size: Long) {
        var bytes: ByteArray? = null
    }

    val convs = LinkedHashMap<String, Conv>()
    val uploads = mutableMapOf<String, Upload>()
    val scheduled = LinkedHashMap<String, Pair<String, ChatScheduled>>()
    val online = mutableSetOf<String>()
    val requests = mutableMapOf<Pair<String, String>, String?>()
    val sockets = mutableMapOf<String, MutableSet<DefaultWebSocketServerSession>>()

    init {
        // One group per course: its enrolled students and every member of staff, with the day's quiz.
        for (course in state.courses) {
            val members = state.users.filter { it.role != "student" || state.isEnrolled(it.id, course.id) }
                .associate { it.id to if (it.role == "student") "member" else "admin" }
            val conv = Conv("g-${course.id}", "group", course.title, members.toMutableMap())
            convs[conv.id] = conv
            val quizBy = state.users.firstOrNull { it.role == "instructor" } ?: continue
            conv.seq++
            conv.messages += ChatMessage(
                id = "m-${conv.id}-1", conversationId = conv.id, seq = 1, senderId = quizBy.id, senderName = quizBy.name,
                clientId = "quiz-${course.id}", type = "quiz", text = "Quiz of the day: ${course.title}",
                createdAt = Instant.now().toString(),
                quiz = ChatQuiz(options = listOf(ChatQuizOption("A"), ChatQuizOption("B"), ChatQuizOption("C")),
                    day = LocalDate.now().toString(), correct = 1),
            )
            // The group's first student has starred the quiz.
            members.keys.firstOrNull { state.user(it)?.role == "student" }?.let { conv.starred[it] = mutableSetOf(1L) }
        }
    }

    fun name(userId: String): String = state.user(userId)?.name ?: userId

    fun now(): String = Instant.now().toString()

    fun visible(conv: Conv, uid: String): List<ChatMessage> =
        conv.messages.filter { it.seq > (conv.clearedSeq[uid] ?: 0L) }

    /** A message as [uid] sees it: their votes, whether they opened it, no view-once URL for others. */
    fun view(conv: Conv, m: ChatMessage, uid: String): ChatMessage {
        val votes = conv.votes[m.seq].orEmpty()
        val counts = { n: Int -> List(n) { i -> votes.values.count { i in it } } }
        val opened = conv.opens[m.seq].orEmpty()
        return m.copy(
            poll = m.poll?.let { it.copy(counts = counts(it.options.size), voters = votes.size, mine = votes[uid]) },
            quiz = m.quiz?.let { q ->
                val mine = votes[uid]
                q.copy(answered = votes.size, mine = mine, counts = counts(q.options.size), revealed = mine != null,
                    correct = if (mine != null) q.correct else null)
            },
            media = if (m.viewOnce && m.senderId != uid) m.media?.copy(url = null) else m.media,
            opened = uid in opened, opens = if (m.viewOnce) opened.size else null, starred = m.seq in conv.starred[uid].orEmpty(),
        )
    }

    fun summary(conv: Conv, uid: String): ChatSummary {
        val msgs = visible(conv, uid)
        val last = msgs.lastOrNull()
        val peer = if (conv.type == "direct") conv.members.keys.firstOrNull { it != uid } else null
        val read = conv.lastRead[uid] ?: 0L
        val others = conv.members.keys.filter { it != uid }
        val pinned = conv.pinnedSeq?.let { s -> conv.messages.firstOrNull { it.seq == s } }
        return ChatSummary(
            id = conv.id, type = conv.type, title = peer?.let { name(it) } ?: conv.title, avatar = conv.avatar,
            peerId = peer, peerRole = peer?.let { state.user(it)?.role },
            lastMessage = last?.let { ChatLastMessage(it.seq, it.senderId, it.text, it.createdAt, it.deleted) },
            lastMessageAt = last?.createdAt, lastSeq = conv.seq, lastReadSeq = read,
            unread = msgs.count { it.seq > read && it.senderId != uid }, muted = uid in conv.muted,
            memberCount = conv.members.size, myRole = conv.members[uid] ?: "member",
            pinned = uid in conv.pinned, peerReadSeq = others.maxOfOrNull { conv.lastRead[it] ?: 0L } ?: 0L,
            peerDeliveredSeq = conv.seq, disappearSeconds = conv.disappearSeconds, archived = uid in conv.archived,
            pinnedMessage = pinned?.let { ChatPinned(it.seq, it.senderId, it.text) }, theme = conv.theme,
            quizOn = conv.messages.any { it.quiz != null },
        )
    }

    fun chatsOf(uid: String, archived: Boolean): List<ChatSummary> =
        convs.values.filter { uid in it.members && uid !in it.hidden && (uid in it.archived) == archived }
            .map { summary(it, uid) }
            .sortedWith(compareByDescending<ChatSummary> { it.pinned }.thenByDescending { it.lastMessageAt ?: "" })

    /** Stores a new message (read by its sender) and says who must hear of it. */
    fun append(conv: Conv, m: ChatMessage): ChatMessage {
        conv.seq++
        val stored = m.copy(id = "m-${conv.id}-${conv.seq}", conversationId = conv.id, seq = conv.seq, createdAt = now())
        conv.messages += stored
        conv.lastRead[m.senderId] = conv.seq
        conv.hidden.clear()
        return stored
    }

    /** Scheduled messages whose time has come are sent when the conversation is next read. */
    fun deliverDue(conv: Conv): List<ChatMessage> {
        val due = scheduled.values.filter { (_, s) ->
            s.conversationId == conv.id && s.status == "pending" && runCatching { Instant.parse(s.sendAt) <= Instant.now() }.getOrDefault(false)
        }
        return due.map { (owner, s) -> sendScheduled(owner, s) }
    }

    fun sendScheduled(owner: String, s: ChatScheduled): ChatMessage {
        val conv = convs.getValue(s.conversationId)
        scheduled[s.id] = owner to s.copy(status = "sent")
        return append(conv, ChatMessage(conversationId = conv.id, senderId = owner, senderName = name(owner), clientId = s.clientId, type = s.type, text = s.text))
    }

    suspend fun push(userIds: Collection<String>, type: String, payload: (String) -> JsonElement) {
        for (uid in userIds) {
            val sessions = synchronized(this) { sockets[uid]?.toList().orEmpty() }
            if (sessions.isEmpty()) continue
            val text = buildJsonObject { put("type", type); put("payload", payload(uid)) }.toString()
            for (s in sessions) runCatching { s.send(Frame.Text(text)) }
        }
    }

    /** Ends the realtime sockets that a signed-out token opened, as the session's end ends them. */
    suspend fun closeSockets(userId: String, token: String) {
        val sessions = synchronized(this) { sockets[userId]?.filter { it.call.user.token == token }.orEmpty() }
        for (s in sessions) runCatching { s.close(CloseReason(CloseReason.Codes.NORMAL, "signed out")) }
    }

    /** Tells the conversation's other members of a message (each sees their own view of it). */
    suspend fun pushMessage(conv: Conv, m: ChatMessage, type: String = "chat.message") {
        val to = synchronized(this) { conv.members.keys.filter { it != m.senderId } }
        push(to, type) { uid ->
            val v = synchronized(this) { view(conv, m, uid) }
            if (type == "chat.message") stubJson.encodeToJsonElement(ChatMessageEvent.serializer(), ChatMessageEvent(conv.id, v, conv.seq))
            else stubJson.encodeToJsonElement(ChatUpdateEvent.serializer(), ChatUpdateEvent(conv.id, v))
        }
    }
}

/** The page of [all] (in seq order) that `before`, `after` and `limit` in [q] ask for, whether more are left, and its direction. */
fun pageOf(all: List<ChatMessage>, q: Parameters): Triple<List<ChatMessage>, Boolean, String> {
    val before = q["before"]?.toLongOrNull()
    val after = q["after"]?.toLongOrNull()
    val limit = q["limit"]?.toIntOrNull() ?: 40
    val (msgs, more) = when {
        after != null -> all.filter { it.seq > after }.let { it.take(limit) to (it.size > limit) }
        before != null -> all.filter { it.seq < before }.let { it.takeLast(limit) to (it.size > limit) }
        else -> all.takeLast(limit) to (all.size > limit)
    }
    return Triple(msgs, more, if (after != null) "newer" else "older")
}

private val chatStubs: MutableMap<StubState, ChatStub> = Collections.synchronizedMap(WeakHashMap())

/** The chat service state kept beside this StubState. */
fun StubState.chat(): ChatStub = chatStubs.getOrPut(this) { ChatStub(this) }

private val boolMap = MapSerializer(String.serializer(), Boolean.serializer())

private suspend fun ApplicationCall.flag(key: String, value: Boolean) = ok(boolMap, mapOf(key to value))

private suspend fun <T> ApplicationCall.okOf(serializer: KSerializer<T>, value: T) = ok(serializer, value)

/** `/uploads/{key}`: the storage an upload ticket points at. */
fun Route.chatUploads(state: StubState) {
    val chat = state.chat()
    route("uploads/{key}") {
        put {
            val upload = synchronized(chat) { chat.uploads[call.parameters["key"]] }
            if (upload == null) return@put call.respondText("no such ticket", status = HttpStatusCode.NotFound)
            val bytes = call.receiveChannel().readRemaining().readByteArray()
            if (bytes.size.toLong() != upload.size) return@put call.respondText("size differs from the ticket", status = HttpStatusCode.BadRequest)
            synchronized(chat) { upload.bytes = bytes }
            call.respondText("stored", status = HttpStatusCode.OK)
        }
        get {
            val upload = synchronized(chat) { chat.uploads[call.parameters["key"]] }
            val bytes = upload?.bytes ?: return@get call.respondText("not found", status = HttpStatusCode.NotFound)
            call.respondBytes(bytes, ContentType.parse(upload.mime))
        }
    }
}

fun Route.chatRoutes(state: StubState) {
    val chat = state.chat()

    webSocket("app/chat/ws") {
        val uid = call.user.id
        synchronized(chat) { chat.sockets.getOrPut(uid) { mutableSetOf() } += this; chat.online += uid }
        try {
            // The client's requests (`calls.device`): the newest of each type per user is kept.
            for (frame in incoming) if (frame is Frame.Text) {
                val req = runCatching { stubJson.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                val type = req["type"]?.jsonPrimitive?.contentOrNull ?: continue
                synchronized(chat) { chat.requests[uid to type] = req["payload"]?.jsonPrimitive?.contentOrNull }
            }
        } finally {
            synchronized(chat) { chat.sockets[uid]?.remove(this); if (chat.sockets[uid].isNullOrEmpty()) chat.online -= uid }
        }
    }

    route("app/chat") {
        get("settings") {
            call.okOf(ChatSettings.serializer(), ChatSettings(enabled = true, me = call.user.id, studentToStudent = true))
        }

        get("conversations") {
            val uid = call.user.id
            val archived = call.request.queryParameters["archived"] == "true"
            val from = call.request.queryParameters["cursor"]?.toIntOrNull() ?: 0
            val page = synchronized(chat) {
                chat.convs.values.forEach { chat.deliverDue(it) }
                val all = chat.chatsOf(uid, archived)
                val arch = if (archived) null else chat.chatsOf(uid, true).let { a -> ChatArchivedInfo(a.size, a.map { it.id }) }
                ChatListPage(all.drop(from).take(CHAT_PAGE), (from + CHAT_PAGE).takeIf { it < all.size }?.toString(), arch)
            }
            call.okOf(ChatListPage.serializer(), page)
        }

        post("direct") {
            val uid = call.user.id
            val peer = call.receive<JsonObject>()["userId"]?.jsonPrimitive?.contentOrNull
            if (peer == null || peer == uid || state.user(peer) == null) return@post call.fail(HttpStatusCode.NotFound, "no_user", "No such person")
            val s = synchronized(chat) {
                val id = "d-" + listOf(uid, peer).sorted().joinToString("-")
                val conv = chat.convs.getOrPut(id) { ChatStub.Conv(id, "direct", "", mutableMapOf(uid to "member", peer to "member")) }
                conv.hidden -= uid
                chat.summary(conv, uid)
            }
            call.okOf(ChatSummary.serializer(), s)
        }

        get("contacts") {
            val uid = call.user.id
            val q = call.request.queryParameters["q"].orEmpty()
            val contacts = state.users.filter { it.id != uid && it.name.contains(q, ignoreCase = true) }.map { u ->
                ChatContact(u.id, u.name, role = if (u.role == "instructor") "teacher" else u.role,
                    courses = state.courses.filter { state.isEnrolled(u.id, it.id) }.map { it.title }, office = u.role == "admin")
            }
            call.okOf(ChatContacts.serializer(), ChatContacts(contacts))
        }

        get("guests") {
            call.okOf(ChatGuests.serializer(), ChatGuests(state.users.filter { it.role == "guest" }.map { com.selvario.chat.ChatGuest(it.id, it.name) }))
        }

        put("presence") {
            val on = call.receive<JsonObject>()["foreground"]?.jsonPrimitive?.booleanOrNull ?: false
            synchronized(chat) { if (on) chat.online += call.user.id else chat.online -= call.user.id }
            call.flag("online", on)
        }
        get("presence/{userId}") {
            val on = synchronized(chat) { call.parameters["userId"] in chat.online }
            call.okOf(ChatPresence.serializer(), ChatPresence(online = on))
        }
        get("users/{userId}/admin") { call.flag("admin", state.user(call.parameters["userId"]!!)?.role == "admin") }
        // No client call blocks anyone, so nobody is blocked.
        get("users/{userId}/blocked") { call.flag("blocked", false) }

        route("scheduled/{sid}") {
            delete {
                val ok = synchronized(chat) {
                    val s = chat.scheduled[call.parameters["sid"]]
                    if (s == null || s.first != call.user.id || s.second.status != "pending") false
                    else { chat.scheduled.remove(s.second.id); true }
                }
                if (!ok) call.fail(HttpStatusCode.NotFound, "not_found", "Nothing scheduled") else call.flag("cancelled", true)
            }
            post("send") {
                val sent = synchronized(chat) {
                    val s = chat.scheduled[call.parameters["sid"]]
                    if (s == null || s.first != call.user.id || s.second.status != "pending") null
                    else chat.convs.getValue(s.second.conversationId) to chat.sendScheduled(s.first, s.second)
                }
                if (sent == null) return@post call.fail(HttpStatusCode.NotFound, "not_found", "Nothing scheduled")
                chat.pushMessage(sent.first, sent.second)
                call.okOf(SendNowResult.serializer(), SendNowResult("sent"))
            }
        }

        route("conversations/{id}") {
            conversationRoutes(chat)
        }
    }
}

/** The conversation of this call if the signed-in user is in it; else answers 404 and gives null. */
private suspend fun ApplicationCall.conv(chat: ChatStub): ChatStub.Conv? {
    val conv = synchronized(chat) { chat.convs[parameters["id"]]?.takeIf { user.id in it.members } }
    if (conv == null) fail(HttpStatusCode.NotFound, "not_found", "No such chat")
    return conv
}

private fun ApplicationCall.seq(): Long = parameters["seq"]?.toLongOrNull() ?: -1

private fun Route.conversationRoutes(chat: ChatStub) {
    get {
        val conv = call.conv(chat) ?: return@get
        call.okOf(ChatSummary.serializer(), synchronized(chat) { chat.summary(conv, call.user.id) })
    }

    get("messages") {
        val conv = call.conv(chat) ?: return@get
        val uid = call.user.id
        val due = synchronized(chat) { chat.deliverDue(conv) }
        due.forEach { chat.pushMessage(conv, it) }
        val page = synchronized(chat) {
            val (msgs, more, direction) = pageOf(chat.visible(conv, uid), call.request.queryParameters)
            val others = conv.members.keys.filter { it != uid }
            ChatMessagePage(msgs.map { chat.view(conv, it, uid) }, more, direction,
                others.maxOfOrNull { conv.lastRead[it] ?: 0L } ?: 0L, conv.seq)
        }
        call.okOf(ChatMessagePage.serializer(), page)
    }

    post("messages") {
        val conv = call.conv(chat) ?: return@post
        val uid = call.user.id
        val body = call.receive<SendBody>()
        val base = "http://" + (call.request.headers["Host"] ?: "127.0.0.1")
        val result = synchronized(chat) {
            conv.messages.firstOrNull { it.clientId == body.clientId && it.senderId == uid }?.let { return@synchronized Triple(it, true, null) }
            val media = body.media?.let { sm ->
                val up = chat.uploads[sm.key]?.takeIf { it.owner == uid && it.bytes != null } ?: return@synchronized Triple(null, false, "upload_missing")
                ChatMedia(up.mime, up.size, sm.width, sm.height, sm.durationMs, url = "$base/uploads/${up.key}", name = sm.name ?: up.name)
            }
            val replyTo = body.replyToSeq?.let { s -> conv.messages.firstOrNull { it.seq == s }?.let { ChatReplyTo(it.seq, it.senderId, it.text) } }
                ?: body.replyFrom?.let { rf ->
                    val src = chat.convs[rf.conversationId]?.takeIf { uid in it.members } ?: return@let null
                    src.messages.firstOrNull { it.seq == rf.seq }?.let { ChatReplyTo(it.seq, it.senderId, it.text, chat.summary(src, uid).title, src.id) }
                }
            val m = chat.append(conv, ChatMessage(
                conversationId = conv.id, senderId = uid, senderName = chat.name(uid), clientId = body.clientId, type = body.type,
                text = body.text, media = media, replyTo = replyTo, viewOnce = body.viewOnce == true,
                poll = body.poll?.let { ChatPoll(it.options, it.multiple, it.anonymous) },
                event = body.event?.let { ChatEvent(it.note, it.startsAt, it.endsAt, it.place.ifBlank { null }, it.link.ifBlank { null }) },
                mentions = body.mentions.orEmpty(),
                card = body.card?.let { c -> ChatCard(items = c.items.map { ChatCardItem(it.kind, it.id) }) },
            ))
            Triple(m, false, null)
        }
        val (m, duplicate, refused) = result
        if (m == null) return@post call.fail(HttpStatusCode.BadRequest, refused!!, "Upload the file first")
        if (!duplicate) chat.pushMessage(conv, m)
        call.okOf(ChatSendResult.serializer(), ChatSendResult(synchronized(chat) { chat.view(conv, m, uid) }, duplicate))
    }

    route("messages/{seq}") {
        get {
            val conv = call.conv(chat) ?: return@get
            val m = synchronized(chat) { chat.visible(conv, call.user.id).firstOrNull { it.seq == call.seq() }?.let { chat.view(conv, it, call.user.id) } }
            if (m == null) call.fail(HttpStatusCode.NotFound, "not_found", "No such message") else call.okOf(ChatMessage.serializer(), m)
        }

        patch {
            val conv = call.conv(chat) ?: return@patch
            val body = call.receive<JsonObject>()
            val text = (body["text"] ?: body["title"])?.jsonPrimitive?.contentOrNull.orEmpty()
            editOrDelete(chat, conv) { m ->
                m.copy(text = text, editedAt = chat.now(),
                    event = m.event?.let { e -> if (body["startsAt"] == null) e else e.copy(
                        note = body["note"]?.jsonPrimitive?.contentOrNull ?: e.note, startsAt = body["startsAt"]!!.jsonPrimitive.content,
                        endsAt = body["endsAt"]?.jsonPrimitive?.contentOrNull, place = body["place"]?.jsonPrimitive?.contentOrNull,
                        link = body["link"]?.jsonPrimitive?.contentOrNull) })
            }
        }

        delete {
            val conv = call.conv(chat) ?: return@delete
            editOrDelete(chat, conv) { it.copy(deleted = true, text = "", media = null, poll = null, event = null, card = null) }
        }

        get("receipts") {
            val conv = call.conv(chat) ?: return@get
            val map = synchronized(chat) { conv.members.keys.filter { it != call.user.id }.associateWith { (conv.lastRead[it] ?: 0L) >= call.seq() } }
            call.okOf(boolMap, map)
        }

        get("info") {
            val conv = call.conv(chat) ?: return@get
            val info = synchronized(chat) {
                val m = conv.messages.firstOrNull { it.seq == call.seq() } ?: return@synchronized null
                val others = conv.members.keys.filter { it != m.senderId }
                val read = others.filter { (conv.lastRead[it] ?: 0L) >= m.seq }.map { ChatInfoPerson(it, chat.name(it)) }
                ChatMessageInfo(m.seq, m.createdAt, conv.type == "direct", others.size, read.size, others.size, read,
                    others.map { ChatInfoPerson(it, chat.name(it)) })
            }
            if (info == null) call.fail(HttpStatusCode.NotFound, "not_found", "No such message") else call.okOf(ChatMessageInfo.serializer(), info)
        }

        post("forward") {
            val conv = call.conv(chat) ?: return@post
            val uid = call.user.id
            val body = call.receive<JsonObject>()
            val to = body["to"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            val clientId = body["clientId"]?.jsonPrimitive?.contentOrNull ?: UUID.randomUUID().toString()
            val sent = mutableListOf<Pair<ChatStub.Conv, ChatMessage>>()
            val results = synchronized(chat) {
                val src = chat.visible(conv, uid).firstOrNull { it.seq == call.seq() && !it.deleted && !it.viewOnce }
                to.map { target ->
                    val t = chat.convs[target]?.takeIf { uid in it.members }
                    if (src == null || t == null) ChatForwardItem(target, false, code = "not_found", error = "Can't forward there")
                    else {
                        val m = chat.append(t, src.copy(senderId = uid, senderName = chat.name(uid), clientId = "$clientId-$target",
                            forwarded = true, forwardedMany = to.size > 1, replyTo = null, poll = null, quiz = null))
                        sent += t to m
                        ChatForwardItem(target, true, chat.view(t, m, uid))
                    }
                }
            }
            sent.forEach { (t, m) -> chat.pushMessage(t, m) }
            call.okOf(ChatForwardResult.serializer(), ChatForwardResult(results))
        }

        post("reply") {
            val conv = call.conv(chat) ?: return@post
            val uid = call.user.id
            val text = call.receive<JsonObject>()["text"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val m = synchronized(chat) {
                val src = conv.messages.firstOrNull { it.seq == call.seq() } ?: return@synchronized null
                chat.append(conv, ChatMessage(conversationId = conv.id, senderId = uid, senderName = chat.name(uid),
                    clientId = UUID.randomUUID().toString(), text = text, replyTo = ChatReplyTo(src.seq, src.senderId, src.text)))
            } ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such message")
            chat.pushMessage(conv, m)
            call.okOf(ChatMessage.serializer(), synchronized(chat) { chat.view(conv, m, uid) })
        }

        post("vote") {
            val conv = call.conv(chat) ?: return@post
            val uid = call.user.id
            val choices = call.receive<JsonObject>()["choices"]?.jsonArray?.map { it.jsonPrimitive.int }.orEmpty()
            val outcome: Any = synchronized(chat) {
                val m = conv.messages.firstOrNull { it.seq == call.seq() } ?: return@synchronized "not_found"
                val size = m.poll?.options?.size ?: m.quiz?.options?.size ?: return@synchronized "not_a_poll"
                val votes = conv.votes.getOrPut(m.seq) { mutableMapOf() }
                if (m.quiz != null && uid in votes) return@synchronized "already_answered"
                if (choices.any { it !in 0 until size } || (m.poll?.multiple != true && choices.size > 1)) return@synchronized "bad_choice"
                if (choices.isEmpty()) votes.remove(uid) else votes[uid] = choices
                val v = chat.view(conv, m, uid)
                val quizzes = conv.messages.filter { it.quiz != null }
                val right = quizzes.count { q -> conv.votes[q.seq]?.get(uid)?.firstOrNull() == q.quiz?.correct }
                ChatVoteResult(conv.id, m.seq, v.poll?.counts ?: v.quiz?.counts.orEmpty(), votes.size, choices,
                    v.quiz?.let { ChatQuizTally(it.answered) }, if (m.quiz != null) ChatStreak(right, right) else null)
            }
            if (outcome is String) return@post call.fail(if (outcome == "not_found") HttpStatusCode.NotFound else HttpStatusCode.Conflict, outcome, "Can't vote on that")
            val r = outcome as ChatVoteResult
            chat.push(synchronized(chat) { conv.members.keys.filter { it != uid } }, "chat.votes") {
                stubJson.encodeToJsonElement(ChatVotesEvent.serializer(), ChatVotesEvent(conv.id, r.seq, r.counts, r.voters))
            }
            call.okOf(ChatVoteResult.serializer(), r)
        }

        get("votes") {
            val conv = call.conv(chat) ?: return@get
            val page = synchronized(chat) {
                val m = conv.messages.firstOrNull { it.seq == call.seq() }
                val votes = conv.votes[call.seq()].orEmpty()
                val n = m?.poll?.options?.size ?: m?.quiz?.options?.size ?: 0
                ChatVotesPage(List(n) { i ->
                    val who = votes.filterValues { i in it }.keys
                    ChatVoteOption(i, who.size, if (m?.poll?.anonymous == true) emptyList() else who.map { ChatVoter(it, chat.name(it)) })
                })
            }
            call.okOf(ChatVotesPage.serializer(), page)
        }

        post("open") {
            val conv = call.conv(chat) ?: return@post
            val uid = call.user.id
            val outcome: Any = synchronized(chat) {
                val m = conv.messages.firstOrNull { it.seq == call.seq() && it.viewOnce && !it.deleted } ?: return@synchronized "not_found"
                val opened = conv.opens.getOrPut(m.seq) { mutableSetOf() }
                if (m.senderId == uid) return@synchronized "own_message"
                if (!opened.add(uid)) return@synchronized "already_opened"
                m
            }
            if (outcome is String) return@post call.fail(if (outcome == "already_opened") HttpStatusCode.Gone else HttpStatusCode.NotFound, outcome, "This can't be opened")
            val m = outcome as ChatMessage
            chat.push(listOf(m.senderId), "chat.opened") {
                stubJson.encodeToJsonElement(com.selvario.chat.ChatOpenedEvent.serializer(), ChatOpenedEvent(conv.id, m.seq, uid))
            }
            val media = m.media!!
            call.okOf(OpenOnceResult.serializer(), OpenOnceResult(media.url!!, media.mime, media.width, media.height, media.durationMs))
        }
    }

    post("uploads") {
        val conv = call.conv(chat) ?: return@post
        val body = call.receive<JsonObject>()
        val size = body["size"]?.jsonPrimitive?.longOrNull ?: 0L
        val mime = body["contentType"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (size <= 0 || size > MAX_UPLOAD) return@post call.fail(HttpStatusCode.PayloadTooLarge, "too_large", "Files can be up to 20 MB")
        if (mime.isBlank()) return@post call.fail(HttpStatusCode.BadRequest, "bad_type", "Unknown file type")
        val key = "${conv.id}-${UUID.randomUUID()}"
        synchronized(chat) { chat.uploads[key] = ChatStub.Upload(key, call.user.id, mime, body["kind"]?.jsonPrimitive?.contentOrNull ?: key, size) }
        val host = call.request.headers["Host"] ?: "127.0.0.1"
        call.okOf(UploadTicket.serializer(), UploadTicket(key, "http://$host/uploads/$key"))
    }

    post("read") {
        val conv = call.conv(chat) ?: return@post
        val uid = call.user.id
        val seq = call.receive<JsonObject>()["seq"]?.jsonPrimitive?.long ?: 0L
        val (read, others) = synchronized(chat) {
            val r = maxOf(conv.lastRead[uid] ?: 0L, minOf(seq, conv.seq)); conv.lastRead[uid] = r
            r to conv.members.keys.filter { it != uid }
        }
        chat.push(others, "chat.read") { stubJson.encodeToJsonElement(ChatReadEvent.serializer(), ChatReadEvent(conv.id, uid, read)) }
        call.okOf(ChatReadResult.serializer(), ChatReadResult(read))
    }

    get("unread") {
        val conv = call.conv(chat) ?: return@get
        val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0L
        val n = synchronized(chat) { chat.visible(conv, call.user.id).count { it.seq > after && it.senderId != call.user.id }.toLong() }
        call.okOf(MapSerializer(String.serializer(), Long.serializer()), mapOf("unread" to n))
    }

    post("clear") {
        val conv = call.conv(chat) ?: return@post
        val deleteChat = call.receive<JsonObject>()["deleteChat"]?.jsonPrimitive?.boolean ?: false
        val r = synchronized(chat) {
            conv.clearedSeq[call.user.id] = conv.seq
            if (deleteChat) conv.hidden += call.user.id
            ChatClearResult(conv.seq, deleteChat)
        }
        call.okOf(ChatClearResult.serializer(), r)
    }

    put("archive") { perUserFlag(chat, "archived") { it.archived } }
    put("mute") { perUserFlag(chat, "muted") { it.muted } }
    put("pin") { perUserFlag(chat, "pinned") { it.pinned } }
    put("lock") { perUserFlag(chat, "locked") { it.locked } }

    put("notifications") {
        val conv = call.conv(chat) ?: return@put
        val body = call.receive<JsonObject>()
        val enabled = body["enabled"]?.jsonPrimitive?.booleanOrNull ?: true
        synchronized(chat) { conv.notifications[call.user.id] = (body["value"]?.jsonPrimitive?.longOrNull ?: 0L) to enabled }
        call.flag("enabled", enabled)
    }

    put("settings") {
        val conv = call.conv(chat) ?: return@put
        val body = call.receive<JsonObject>()
        val version = body["version"]?.jsonPrimitive?.longOrNull
        val ok = synchronized(chat) {
            if (version != null && version != conv.settingsVersion) false
            else {
                conv.settings[body["field"]?.jsonPrimitive?.content.orEmpty()] = body["value"]?.jsonPrimitive?.content.orEmpty()
                conv.settingsVersion++; true
            }
        }
        if (!ok) call.fail(HttpStatusCode.Conflict, "stale", "Settings changed meanwhile") else call.flag("saved", true)
    }

    put("pinned-message") {
        val conv = call.conv(chat) ?: return@put
        val seq = call.receive<JsonObject>()["seq"]?.jsonPrimitive?.longOrNull
        val (pinned, others) = synchronized(chat) {
            conv.pinnedSeq = seq?.takeIf { s -> conv.messages.any { it.seq == s } }
            chat.summary(conv, call.user.id).pinnedMessage to conv.members.keys.filter { it != call.user.id }
        }
        chat.push(others, "chat.pinned") { stubJson.encodeToJsonElement(ChatPinnedEvent.serializer(), ChatPinnedEvent(conv.id, pinned)) }
        call.okOf(ChatPinnedResult.serializer(), ChatPinnedResult(pinned))
    }

    put("disappear") {
        val conv = call.conv(chat) ?: return@put
        val seconds = call.receive<JsonObject>()["seconds"]?.jsonPrimitive?.long ?: 0L
        synchronized(chat) { conv.disappearSeconds = seconds }
        call.okOf(DisappearResult.serializer(), DisappearResult(seconds))
    }

    put("theme") {
        val conv = call.conv(chat) ?: return@put
        val theme = call.receive<JsonObject>()["theme"]?.jsonPrimitive?.contentOrNull
        synchronized(chat) { conv.theme = theme?.takeIf { it != "default" } }
        call.okOf(ChatThemeResult.serializer(), ChatThemeResult(conv.theme))
    }

    post("avatar") {
        val conv = call.conv(chat) ?: return@post
        if (conv.type == "direct") return@post call.fail(HttpStatusCode.BadRequest, "not_group", "Only groups have a picture")
        var stored: ChatStub.Upload? = null
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem) {
                val bytes = part.provider().readRemaining().readByteArray()
                val key = "${conv.id}-avatar-${UUID.randomUUID()}"
                stored = ChatStub.Upload(key, call.user.id, part.contentType?.toString() ?: "image/jpeg", "avatar", bytes.size.toLong()).also { it.bytes = bytes }
            }
            part.dispose()
        }
        val up = stored ?: return@post call.fail(HttpStatusCode.BadRequest, "no_file", "No picture sent")
        val s = synchronized(chat) { chat.uploads[up.key] = up; conv.avatar = "http://" + (call.request.headers["Host"] ?: "127.0.0.1") + "/uploads/${up.key}"; chat.summary(conv, call.user.id) }
        call.okOf(ChatSummary.serializer(), s)
    }

    get("members") {
        val conv = call.conv(chat) ?: return@get
        val role = call.request.queryParameters["role"].orEmpty()
        val from = call.request.queryParameters["cursor"]?.toIntOrNull() ?: 0
        val page = synchronized(chat) {
            val all = conv.members.entries.filter { role.isBlank() || role == "all" || it.value == role }
                .map { (id, groupRole) -> ChatMember(id, chat.name(id), role = chat.state.user(id)?.role ?: "student", groupRole = groupRole) }
            ChatMembersPage(all.drop(from).take(50), (from + 50).takeIf { it < all.size }?.toString())
        }
        call.okOf(ChatMembersPage.serializer(), page)
    }

    get("contact") {
        val conv = call.conv(chat) ?: return@get
        val peer = conv.members.keys.firstOrNull { it != call.user.id }?.takeIf { conv.type == "direct" }
            ?.let { chat.state.user(it) } ?: return@get call.fail(HttpStatusCode.BadRequest, "not_direct", "Not a direct chat")
        call.okOf(ChatContactInfo.serializer(), ChatContactInfo(peer.id, peer.name, role = peer.role))
    }

    get("files") {
        val conv = call.conv(chat) ?: return@get
        val kind = call.request.queryParameters["kind"].orEmpty()
        val before = call.request.queryParameters["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val page = synchronized(chat) {
            val all = chat.visible(conv, call.user.id).filter { m ->
                m.media != null && !m.deleted && m.seq < before &&
                    when (kind) { "media" -> m.type == "image" || m.type == "video"; "docs" -> m.type == "file"; "" -> true; else -> m.type == kind }
            }.reversed()
            val items = all.take(20)
            ChatFilesPage(items.map { chat.view(conv, it, call.user.id) }, items.lastOrNull()?.seq?.takeIf { all.size > 20 })
        }
        call.okOf(ChatFilesPage.serializer(), page)
    }

    get("search") {
        val conv = call.conv(chat) ?: return@get
        val q = call.request.queryParameters["q"].orEmpty()
        val before = call.request.queryParameters["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val page = synchronized(chat) {
            val all = chat.visible(conv, call.user.id).filter { !it.deleted && it.seq < before && q.isNotBlank() && it.text.contains(q, ignoreCase = true) }.reversed()
            val items = all.take(20)
            ChatSearchPage(items.map { chat.view(conv, it, call.user.id) }, items.lastOrNull()?.seq?.takeIf { all.size > 20 })
        }
        call.okOf(ChatSearchPage.serializer(), page)
    }

    get("starred") {
        val conv = call.conv(chat) ?: return@get
        val uid = call.user.id
        val items = synchronized(chat) {
            val title = chat.summary(conv, uid).title
            chat.visible(conv, uid).filter { it.seq in conv.starred[uid].orEmpty() }.map { StarredItem(conv.id, title, chat.view(conv, it, uid)) }
        }
        call.okOf(StarredPage.serializer(), StarredPage(items))
    }

    get("quiz/board") {
        val conv = call.conv(chat) ?: return@get
        val day = call.request.queryParameters["day"] ?: LocalDate.now().toString()
        val board = synchronized(chat) {
            val quizzes = conv.messages.filter { it.quiz != null && it.quiz?.day == day }
            val players = quizzes.flatMap { conv.votes[it.seq].orEmpty().keys }.distinct()
            val rows = players.map { p ->
                val right = quizzes.count { q -> conv.votes[q.seq]?.get(p)?.firstOrNull() == q.quiz?.correct }
                val answered = quizzes.count { q -> conv.votes[q.seq]?.containsKey(p) == true }
                ChatQuizRow(null, p, chat.name(p), right = right, answered = answered, streak = right, best = right, me = p == call.user.id)
            }.sortedByDescending { it.right }.mapIndexed { i, r -> r.copy(rank = i + 1) }
            ChatQuizBoard("day", day, rows.take(10), rows.firstOrNull { it.me }, players.size)
        }
        call.okOf(ChatQuizBoard.serializer(), board)
    }

    route("scheduled") {
        post {
            val conv = call.conv(chat) ?: return@post
            val body = call.receive<JsonObject>()
            val s = ChatScheduled(
                id = "s-${UUID.randomUUID()}", conversationId = conv.id, clientId = body["clientId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                type = body["type"]?.jsonPrimitive?.contentOrNull ?: "text", text = body["text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                sendAt = body["sendAt"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
            if (runCatching { Instant.parse(s.sendAt) }.isFailure) return@post call.fail(HttpStatusCode.BadRequest, "bad_time", "Pick a time")
            synchronized(chat) { chat.scheduled[s.id] = call.user.id to s }
            call.okOf(ChatScheduled.serializer(), s)
        }
        get {
            val conv = call.conv(chat) ?: return@get
            val list = synchronized(chat) {
                chat.scheduled.values.filter { (owner, s) -> owner == call.user.id && s.conversationId == conv.id && s.status == "pending" }.map { it.second }
            }
            call.okOf(ChatScheduledList.serializer(), ChatScheduledList(list))
        }
        patch("{sid}") {
            val conv = call.conv(chat) ?: return@patch
            val body = call.receive<JsonObject>()
            val s = synchronized(chat) {
                val (owner, s) = chat.scheduled[call.parameters["sid"]] ?: return@synchronized null
                if (owner != call.user.id || s.conversationId != conv.id || s.status != "pending") return@synchronized null
                val changed = s.copy(text = body["text"]?.jsonPrimitive?.contentOrNull ?: s.text, sendAt = body["sendAt"]?.jsonPrimitive?.contentOrNull ?: s.sendAt)
                chat.scheduled[s.id] = owner to changed
                changed
            } ?: return@patch call.fail(HttpStatusCode.NotFound, "not_found", "Nothing scheduled")
            call.okOf(ChatScheduled.serializer(), s)
        }
    }
}

/** Edits a message in place: only its sender may, and a deleted message stays deleted. */
private suspend fun io.ktor.server.routing.RoutingContext.editOrDelete(chat: ChatStub, conv: ChatStub.Conv, change: (ChatMessage) -> ChatMessage) {
    val uid = call.user.id
    val outcome: Any = synchronized(chat) {
        val i = conv.messages.indexOfFirst { it.seq == call.seq() }
        if (i < 0) return@synchronized "not_found"
        val m = conv.messages[i]
        if (m.senderId != uid) return@synchronized "not_sender"
        if (m.deleted) return@synchronized "deleted"
        change(m).also { conv.messages[i] = it }
    }
    when (outcome) {
        "not_found" -> call.fail(HttpStatusCode.NotFound, "not_found", "No such message")
        "not_sender" -> call.fail(HttpStatusCode.Forbidden, "not_sender", "Only the sender can change this message")
        "deleted" -> call.fail(HttpStatusCode.Conflict, "deleted", "This message was deleted")
        else -> {
            val m = outcome as ChatMessage
            chat.pushMessage(conv, m, "chat.update")
            call.okOf(ChatMessage.serializer(), synchronized(chat) { chat.view(conv, m, uid) })
        }
    }
}

/** One of the user's own switches on a chat (archive, mute, pin, lock): `{name: value}`. */
private suspend fun io.ktor.server.routing.RoutingContext.perUserFlag(chat: ChatStub, name: String, set: (ChatStub.Conv) -> MutableSet<String>) {
    val conv = call.conv(chat) ?: return
    val on = call.receive<JsonObject>()[name]?.jsonPrimitive?.booleanOrNull ?: false
    synchronized(chat) { if (on) set(conv) += call.user.id else set(conv) -= call.user.id }
    call.flag(name, on)
}
