/*
 * Stand-in for the school's office inbox service and its AI assistant, which can't be had here:
 * `v1/app/chat/office/...` (the staff's shared inbox of student and WhatsApp conversations, with
 * assignment, leads, notes, tags, the WhatsApp card, and each conversation's messages and staff
 * replies) and `v1/app/ai...` (the assistant's
 * history, and its answers streamed as server-sent events). State is in memory beside StubState.
 * Office changes made by one member of staff are pushed to the others over the chat socket as
 * `chat.office` events `{event, data}`. The assistant is no model: its answer is computed from the
 * question by a plain rule (it repeats the question and counts its words; a question with no
 * letters gets an `error` event), and [AiStub.available] stands for the service being up.
 */
package stubs

import com.selvario.chat.ChatAssignee
import com.selvario.chat.ChatContact
import com.selvario.chat.ChatContacts
import com.selvario.chat.ChatLastMessage
import com.selvario.chat.ChatLead
import com.selvario.chat.ChatLeadItem
import com.selvario.chat.ChatMessage
import com.selvario.chat.ChatMessagePage
import com.selvario.chat.ChatSendResult
import com.selvario.chat.ChatSummary
import com.selvario.chat.SendBody
import com.selvario.chat.ai.AiDelta
import com.selvario.chat.ai.AiInfo
import com.selvario.chat.ai.AiMessage
import com.selvario.chat.ai.AiPage
import com.selvario.chat.ai.AiStreamError
import com.selvario.chat.office.*
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

private const val OFFICE_PAGE = 2
private const val EARLIER_PAGE = 2
private const val AI_PAGE = 4

/** The office inbox's state for one StubState. */
class OfficeStub(val state: StubState) {
    val account = OfficeAccount("office", "Office")
    val number = "+9771400000"

    class Conv(val id: String, val title: String, val channel: String? = null) {
        var student: String? = null
        var phone: String? = null
        var lastInAt: String? = null
        var waitingSince: String? = null
        var assignedTo: ChatAssignee? = null
        var assignedAt: String? = null
        var lead: ChatLead? = null
        val tags = linkedSetOf<String>()
        var route = WaRoute()
        val messages = mutableListOf<ChatMessage>()
        var version = 0L
        var listed = true
    }

    val convs = LinkedHashMap<String, Conv>()
    val notes = mutableListOf<OfficeNote>()
    val tags = listOf(OfficeTag("fees", "Fees", "#e53935"), OfficeTag("exam", "Exam", "#1e88e5"), OfficeTag("vip", "VIP", "#fdd835"))
    val quickReplies = listOf(
        OfficeQuickReply("q1", "/hours", "We are open 10 to 5, Sunday to Friday."),
        OfficeQuickReply("q2", "/fees", "The fee list is on the course page."),
    )
    val templates = listOf(
        WaTemplate("t-welcome", "welcome", "en", "UTILITY", "APPROVED", WaNeeds(body = listOf("name")),
            listOf(WaComponent("BODY", "Hello {{1}}, thanks for writing to us."))),
        WaTemplate("t-fees", "fee_reminder", "en", "UTILITY", "APPROVED", WaNeeds(body = listOf("name", "amount")),
            listOf(WaComponent("BODY", "Dear {{1}}, your fee of NPR {{2}} is due."))),
    )
    val paused = mutableSetOf<String>()
    val quiet = mutableMapOf<String, String?>()
    var version = 0L
    private var noteSeq = 0

    init {
        val now = Instant.now()
        fun ago(min: Long) = now.minusSeconds(min * 60).toString()
        for ((i, s) in state.users.filter { it.role == "student" }.withIndex()) {
            val conv = Conv("o-${s.id}", s.name).apply { student = s.id }
            message(conv, s.id, s.name, if (i == 0) "When does the next batch start?" else "Is there a discount?", ago(30L + i * 20))
            if (i == 0) conv.waitingSince = ago(30) else conv.lead = ChatLead(stage = "interested", open = true, since = ago(60))
            convs[conv.id] = conv
        }
        val wa = Conv("o-wa1", "Asha (WhatsApp)", "whatsapp").apply { phone = "+9779800000001"; lastInAt = ago(60); waitingSince = ago(60) }
        message(wa, "wa:${wa.phone}", "Asha", "Hi, I want to join the Physics class", ago(60))
        convs[wa.id] = wa
        val old = Conv("o-wa0", "Asha (WhatsApp)", "whatsapp").apply { phone = wa.phone; listed = false }
        for (k in 1..3) message(old, "wa:${wa.phone}", "Asha", "Earlier question $k", ago(3000L - k))
        convs[old.id] = old
        notes += OfficeNote(note(), "o-s2", "t1", state.user("t1")?.name ?: "t1", "Asked about the fees twice", ago(50))
    }

    fun note() = "n${++noteSeq}"

    fun message(conv: Conv, by: String, name: String, text: String, at: String = Instant.now().toString(), clientId: String = UUID.randomUUID().toString()): ChatMessage {
        val seq = conv.messages.size + 1L
        val m = ChatMessage(id = "m-${conv.id}-$seq", conversationId = conv.id, seq = seq, senderId = by, senderName = name,
            clientId = clientId, text = text, createdAt = at, channel = conv.channel)
        conv.messages += m
        return m
    }

    fun touch(conv: Conv) { conv.version = ++version }

    fun isStaff(uid: String) = state.user(uid)?.role?.let { it != "student" } == true

    fun staff() = state.users.filter { it.role != "student" }

    fun summary(c: Conv): ChatSummary {
        val last = c.messages.lastOrNull()
        return ChatSummary(
            id = c.id, title = c.title, peerId = c.student, peerRole = c.student?.let { "student" },
            lastMessage = last?.let { ChatLastMessage(it.seq, it.senderId, it.text, it.createdAt) }, lastMessageAt = last?.createdAt,
            lastSeq = last?.seq ?: 0, office = true, assignedTo = c.assignedTo, assignedAt = c.assignedAt,
            waitingSince = c.waitingSince, lead = c.lead, tags = c.tags.toList(), channel = c.channel,
        )
    }

    fun change(c: Conv): OfficeChange = summary(c).let {
        OfficeChange(it.id, it.lastSeq, it.lastMessageAt, it.lastMessage, waitingSince = it.waitingSince, assignedTo = it.assignedTo,
            assignedAt = it.assignedAt, lead = it.lead, channel = it.channel)
    }

    private fun due(c: Conv) = c.lead?.followUpAt?.let { runCatching { Instant.parse(it) <= Instant.now() }.getOrDefault(false) } == true

    fun inFilter(c: Conv, filter: String, uid: String): Boolean = c.listed && when (filter) {
        "mine" -> c.assignedTo?.userId == uid
        "unassigned" -> c.assignedTo == null
        "waiting" -> c.waitingSince != null
        "leads" -> c.lead?.open == true
        "followups" -> c.lead?.followUpAt != null
        else -> true
    }

    fun list(filter: String, uid: String): List<Conv> =
        convs.values.filter { inFilter(it, filter, uid) }.sortedByDescending { it.messages.lastOrNull()?.createdAt ?: "" }

    fun counts(uid: String): OfficeCounts {
        val listed = convs.values.filter { it.listed }
        val open = listed.mapNotNull { it.lead }.filter { it.open }
        return OfficeCounts(
            waiting = listed.count { it.waitingSince != null }, unassigned = listed.count { it.assignedTo == null },
            mine = listed.count { it.assignedTo?.userId == uid }, leads = open.size,
            leadStages = open.groupingBy { it.stage }.eachCount(), followUpsDue = listed.count { due(it) },
            badge = listed.count { it.waitingSince != null && (it.assignedTo == null || it.assignedTo?.userId == uid) },
        )
    }

    fun team(): List<OfficeTeamMember> = staff().map { u ->
        OfficeTeamMember(u.id, u.name, listed = true, paused = u.id in paused,
            waiting = convs.values.count { it.listed && it.waitingSince != null && it.assignedTo?.userId == u.id })
    }

    fun home(uid: String): OfficeHome {
        val me = state.user(uid)!!
        return OfficeHome(
            available = true, me = OfficeMe(uid, me.name, uid in paused, listed = true, quiet = uid in quiet, quietUntil = quiet[uid]),
            office = account, team = team(), unassignedWaiting = convs.values.count { it.listed && it.waitingSince != null && it.assignedTo == null },
            counts = counts(uid), tags = tagsCounted(), syncToken = version.toString(),
        )
    }

    fun tagsCounted() = tags.map { t -> t.copy(count = convs.values.count { t.id in it.tags }) }

    fun waStudent(id: String): WaStudent? = state.user(id)?.takeIf { it.role == "student" }?.let { u ->
        val courses = state.courses.filter { state.isEnrolled(u.id, it.id) }.map { WaCourse("course", it.id, it.title) }
        WaStudent(u.id, u.name, courses = courses, coursesCount = courses.size, online = synchronized(state.chat()) { u.id in state.chat().online })
    }

    fun card(c: Conv): WaCard {
        val window = c.lastInAt?.let { Instant.parse(it).plusSeconds(24 * 3600) }.let { WaWindow(it != null && it > Instant.now(), it?.toString()) }
        val name = c.messages.firstOrNull { it.senderId.startsWith("wa:") }?.senderName
        val contact = WaContact("wc-${c.id}", c.phone.orEmpty(), c.phone, name, window, c.lastInAt)
        val candidates = if (c.student != null || name == null) emptyList()
            else state.users.filter { it.role == "student" && it.name.startsWith(name) }.mapNotNull { waStudent(it.id) }
        val earlier = convs.values.filter { it.id != c.id && it.phone != null && it.phone == c.phone }
            .map { WaEarlierConversation(it.id, it.phone, it.messages.size, it.messages.lastOrNull()?.createdAt) }
        return WaCard(connected = true, number = number, contact = contact, contacts = listOf(contact), student = c.student?.let { waStudent(it) },
            candidates = candidates, window = window, canFreeForm = window.open, canTemplate = templates.isNotEmpty(),
            lastFrom = WaLastFrom("whatsapp", c.lastInAt), route = c.route, earlier = earlier)
    }

    /** Tells the other staff of an office change over the chat socket. */
    suspend fun push(except: String, event: String, data: JsonElement) {
        val to = staff().map { it.id }.filter { it != except }
        state.chat().push(to, "chat.office") { buildJsonObject { put("event", event); put("data", data) } }
    }
}

/** The assistant's state for one StubState: each user's history, oldest first. */
class AiStub {
    @Volatile var available = true
    /** When set, a feedback call is held open (not answered) until a test completes it. */
    @Volatile var feedbackGate: CompletableDeferred<Unit>? = null
    val history = mutableMapOf<String, MutableList<AiMessage>>()
    private var seq = 0
    private var last = Instant.EPOCH

    fun id() = "ai${++seq}"

    /** Creation times strictly increase, so `before` pages never split a tie. */
    fun at(): String {
        last = maxOf(Instant.now(), last.plusMillis(1))
        return last.toString()
    }

    /** The plain rule that stands for the model: the answer repeats the question and counts its words. */
    fun answer(text: String): String {
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        val longest = words.maxByOrNull { w -> w.count { it.isLetter() } }.orEmpty().trim('?', '!', '.', ',')
        return "You asked: \"$text\". That is ${words.size} words; the main one is \"$longest\"."
    }
}

private val officeStubs: MutableMap<StubState, OfficeStub> = Collections.synchronizedMap(WeakHashMap())
private val aiStubs: MutableMap<StubState, AiStub> = Collections.synchronizedMap(WeakHashMap())

/** The office inbox state kept beside this StubState. */
fun StubState.office(): OfficeStub = officeStubs.getOrPut(this) { OfficeStub(this) }

/** The assistant state kept beside this StubState. */
fun StubState.ai(): AiStub = aiStubs.getOrPut(this) { AiStub() }

private suspend fun <T> ApplicationCall.okOf(serializer: KSerializer<T>, value: T) = ok(serializer, value)

private val boolMap = MapSerializer(String.serializer(), Boolean.serializer())

fun Route.officeRoutes(state: StubState) {
    val office = state.office()

    route("app/chat/office") {
        install(StaffOnly) { this.office = office }
        get("home") {
            val uid = call.user.id
            if (!office.isStaff(uid)) return@get call.okOf(OfficeHome.serializer(), OfficeHome(available = false, reason = "staff_only", message = "The office inbox is for staff."))
            call.okOf(OfficeHome.serializer(), synchronized(office) { office.home(uid) })
        }
        get("counts") { call.okOf(OfficeCounts.serializer(), synchronized(office) { office.counts(call.user.id) }) }

        get("list") {
            val q = call.request.queryParameters
            if (q["account"] != office.account.userId) return@get call.fail(HttpStatusCode.NotFound, "no_office", "No such office account")
            val from = q["cursor"]?.toIntOrNull() ?: 0
            val page = synchronized(office) {
                val all = office.list(q["filter"] ?: "all", call.user.id)
                OfficeListPage(all.drop(from).take(OFFICE_PAGE).map { office.summary(it) }, (from + OFFICE_PAGE).takeIf { it < all.size }?.toString(),
                    office.counts(call.user.id), office.version.toString())
            }
            call.okOf(OfficeListPage.serializer(), page)
        }

        get("sync") {
            val token = call.request.queryParameters["token"]?.toLongOrNull()
            val sync = synchronized(office) {
                if (token == null || token > office.version) OfficeSync(reset = true, token = office.version.toString())
                else OfficeSync(false, office.version.toString(), office.counts(call.user.id),
                    office.convs.values.filter { it.listed && it.version > token }.map { office.change(it) })
            }
            call.okOf(OfficeSync.serializer(), sync)
        }

        get("team") {
            val team = synchronized(office) { OfficeTeam(office.team(), office.convs.values.count { it.listed && it.waitingSince != null && it.assignedTo == null }) }
            call.okOf(OfficeTeam.serializer(), team)
        }

        put("pause") {
            val paused = call.receive<PausedBody>().paused
            synchronized(office) { if (paused) office.paused += call.user.id else office.paused -= call.user.id }
            call.okOf(OfficePaused.serializer(), OfficePaused(paused))
        }

        put("quiet") {
            val body = call.receive<QuietBody>()
            synchronized(office) { if (body.quiet) office.quiet[call.user.id] = body.until else office.quiet -= call.user.id }
            call.okOf(OfficeQuiet.serializer(), OfficeQuiet(body.quiet, body.until.takeIf { body.quiet }))
        }

        get("tags") { call.okOf(OfficeTags.serializer(), OfficeTags(synchronized(office) { office.tagsCounted() })) }

        get("quick-replies") { call.okOf(OfficeQuickReplies.serializer(), OfficeQuickReplies(office.quickReplies)) }

        get("contacts") {
            val q = call.request.queryParameters["q"].orEmpty().trim()
            val found = state.users.filter { it.id != call.user.id && it.name.contains(q, ignoreCase = true) }.map { u ->
                ChatContact(u.id, u.name, role = if (u.role == "instructor") "teacher" else u.role,
                    courses = state.courses.filter { state.isEnrolled(u.id, it.id) }.map { it.title }, office = u.role == "admin")
            }
            call.okOf(ChatContacts.serializer(), ChatContacts(found))
        }

        delete("notes/{id}") {
            val removed = synchronized(office) { office.notes.removeIf { it.id == call.parameters["id"] } }
            call.okOf(OfficeRemoved.serializer(), OfficeRemoved(removed))
        }

        get("wa/templates") { call.okOf(WaTemplates.serializer(), WaTemplates(office.templates)) }

        route("conversations/{id}") { conversationRoutes(state, office) }
    }

    aiRoutes(state.ai(), state)
}

class StaffOnlyConfig { lateinit var office: OfficeStub }

/** Office calls other than the home are for staff only (students get 403). */
private val StaffOnly = createRouteScopedPlugin("StaffOnly", ::StaffOnlyConfig) {
    val office = pluginConfig.office
    onCall { call ->
        if (!call.request.path().endsWith("/office/home") && !office.isStaff(call.user.id))
            call.fail(HttpStatusCode.Forbidden, "staff_only", "The office inbox is for staff.")
    }
}

private suspend fun RoutingContext.conv(office: OfficeStub): OfficeStub.Conv? {
    val conv = synchronized(office) { office.convs[call.parameters["id"]] }
    if (conv == null) call.fail(HttpStatusCode.NotFound, "not_found", "No such conversation")
    return conv
}

private suspend fun RoutingContext.waConv(office: OfficeStub): OfficeStub.Conv? {
    val conv = conv(office) ?: return null
    if (conv.channel != "whatsapp") { call.fail(HttpStatusCode.BadRequest, "not_whatsapp", "Not a WhatsApp conversation"); return null }
    return conv
}

private fun Route.conversationRoutes(state: StubState, office: OfficeStub) {
    get { conv(office)?.let { call.okOf(ChatSummary.serializer(), synchronized(office) { office.summary(it) }) } }

    get("messages") {
        val conv = conv(office) ?: return@get
        val page = synchronized(office) { pageOf(conv.messages, call.request.queryParameters).let { (msgs, more, direction) -> ChatMessagePage(msgs, more, direction) } }
        call.okOf(ChatMessagePage.serializer(), page)
    }

    /** A reply from staff: stored in the conversation (once per clientId), which no longer waits. */
    post("messages") {
        val conv = conv(office) ?: return@post
        val me = call.user
        val body = call.receive<SendBody>()
        val sent = synchronized(office) {
            conv.messages.firstOrNull { it.clientId == body.clientId && it.senderId == me.id }?.let { return@synchronized ChatSendResult(it, true) }
            val m = office.message(conv, me.id, me.name, body.text, clientId = body.clientId)
            conv.waitingSince = null
            office.touch(conv)
            ChatSendResult(m)
        }
        if (!sent.duplicate) office.push(me.id, "change", stubJson.encodeToJsonElement(OfficeChange.serializer(), synchronized(office) { office.change(conv) }))
        call.okOf(ChatSendResult.serializer(), sent)
    }

    put("assign") {
        val conv = conv(office) ?: return@put
        val me = call.user
        val target = call.receive<AssignBody>().userId
        if (target != null && !office.isStaff(target)) return@put call.fail(HttpStatusCode.NotFound, "unknown_user", "No such member of staff")
        val event = synchronized(office) {
            val at = Instant.now().toString()
            conv.assignedTo = target?.let { ChatAssignee(it, state.user(it)!!.name) }
            conv.assignedAt = at.takeIf { target != null }
            val note = OfficeNote(office.note(), conv.id, me.id, me.name, conv.assignedTo?.let { "Assigned to ${it.name}" } ?: "Unassigned", at, system = true)
            office.notes += note
            office.touch(conv)
            OfficeAssignedEvent(conv.id, conv.assignedTo, ChatAssignee(me.id, me.name), false, at, note)
        }
        office.push(me.id, "assigned", stubJson.encodeToJsonElement(OfficeAssignedEvent.serializer(), event))
        call.okOf(OfficeAssigned.serializer(), OfficeAssigned(event.assignedTo))
    }

    put("lead") {
        val conv = conv(office) ?: return@put
        val me = call.user
        val body = call.receive<JsonObject>()
        fun str(k: String) = body[k]?.jsonPrimitive?.contentOrNull
        val stage = str("stage")
        if (stage != null && OfficeOptions.statusOptions.none { it.first == stage }) return@put call.fail(HttpStatusCode.BadRequest, "bad_stage", "No such stage")
        val followUp = str("followUpAt") != null || body["clearFollowUp"]?.jsonPrimitive?.booleanOrNull == true || str("followUpNote") != null
        val (lead, note) = synchronized(office) {
            val now = Instant.now().toString()
            var lead = conv.lead ?: ChatLead(since = now)
            if (stage != null && stage != lead.stage) lead = lead.copy(stage = stage, stageAt = now, open = stage != "enrolled" && stage != "lost")
            else if (conv.lead == null) lead = lead.copy(open = true)
            str("lostReason")?.let { lead = lead.copy(lostReason = it) }
            if (body["clearFollowUp"]?.jsonPrimitive?.booleanOrNull == true) lead = lead.copy(followUpAt = null, followUpNote = "", followUpBy = null)
            str("followUpAt")?.let { lead = lead.copy(followUpAt = it, followUpBy = me.id) }
            str("followUpNote")?.let { lead = lead.copy(followUpNote = it) }
            body["interestedIn"]?.jsonArray?.let { items ->
                lead = lead.copy(interestedIn = items.map { it.jsonObject }.map { o ->
                    val kind = o["kind"]?.jsonPrimitive?.contentOrNull ?: "course"
                    val id = o["id"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    ChatLeadItem(kind, id, state.courses.firstOrNull { it.id == id }?.title.orEmpty())
                })
            }
            conv.lead = lead
            office.touch(conv)
            val text = if (followUp) lead.followUpAt?.let { "Follow-up set for $it" } ?: "Follow-up cleared" else "Stage: ${OfficeOptions.statusLabel(lead.stage)}"
            lead to OfficeNote(office.note(), conv.id, me.id, me.name, text, now, system = true).also { office.notes += it }
        }
        if (followUp) office.push(me.id, "followup", stubJson.encodeToJsonElement(OfficeFollowUpEvent.serializer(),
            OfficeFollowUpEvent(conv.id, me.id, lead.followUpNote, lead.followUpAt, lead, note, me.name)))
        else office.push(me.id, "lead", stubJson.encodeToJsonElement(OfficeLeadEvent.serializer(), OfficeLeadEvent(conv.id, lead, note)))
        call.okOf(OfficeLeadResult.serializer(), OfficeLeadResult(lead))
    }

    get("notes") {
        val conv = conv(office) ?: return@get
        call.okOf(OfficeNotes.serializer(), OfficeNotes(synchronized(office) { office.notes.filter { it.conversationId == conv.id } }))
    }

    get("notes/{noteId}") {
        val conv = conv(office) ?: return@get
        val note = synchronized(office) { office.notes.firstOrNull { it.id == call.parameters["noteId"] && it.conversationId == conv.id } }
            ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such note")
        call.okOf(OfficeNote.serializer(), note)
    }

    route("tags/{tagId}") {
        get {
            val conv = conv(office) ?: return@get
            val tag = synchronized(office) { office.tagsCounted().firstOrNull { it.id == call.parameters["tagId"] && it.id in conv.tags } }
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_tagged", "The conversation has no such tag")
            call.okOf(OfficeTag.serializer(), tag)
        }
        for (enabled in listOf(true, false)) {
            val handler: suspend RoutingContext.() -> Unit = {
                conv(office)?.let { conv ->
                    val tagId = call.parameters["tagId"]
                    if (office.tags.none { it.id == tagId }) call.fail(HttpStatusCode.NotFound, "not_found", "No such tag")
                    else {
                        val tags = synchronized(office) { if (enabled) conv.tags += tagId!! else conv.tags -= tagId!!; office.touch(conv); conv.tags.toList() }
                        call.okOf(OfficeTagIds.serializer(), OfficeTagIds(tags))
                    }
                }
            }
            if (enabled) put(handler) else delete(handler)
        }
    }

    route("wa") {
        get {
            val conv = waConv(office) ?: return@get
            call.okOf(WaCard.serializer(), synchronized(office) { office.card(conv) })
        }

        put("route") {
            val conv = waConv(office) ?: return@put
            val mode = call.receive<WaModeBody>().mode
            if (OfficeOptions.platformOptions.none { it.first == mode }) return@put call.fail(HttpStatusCode.BadRequest, "bad_mode", "No such route")
            val route = synchronized(office) { conv.route = conv.route.copy(mode = mode!!); conv.route }
            call.okOf(WaRouteResult.serializer(), WaRouteResult(route))
        }

        get("earlier/{earlierId}") {
            val conv = waConv(office) ?: return@get
            val before = call.request.queryParameters["before"]?.toLongOrNull() ?: Long.MAX_VALUE
            val page = synchronized(office) {
                val old = office.convs[call.parameters["earlierId"]]?.takeIf { it.id != conv.id && it.phone == conv.phone } ?: return@synchronized null
                val older = old.messages.filter { it.seq < before }
                WaEarlierPage(old.id, older.takeLast(EARLIER_PAGE), older.size > EARLIER_PAGE)
            } ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such earlier conversation")
            call.okOf(WaEarlierPage.serializer(), page)
        }

        post("template") {
            val conv = waConv(office) ?: return@post
            val body = call.receive<WaTemplateBody>()
            val template = office.templates.firstOrNull { it.id == body.templateId }
                ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such template")
            if (body.values.body.size != template.needs.body.size || body.values.body.any { it.isBlank() })
                return@post call.fail(HttpStatusCode.BadRequest, "missing_values", "The template needs ${template.needs.body.size} values")
            var text = template.components.first { it.type == "BODY" }.text.orEmpty()
            body.values.body.forEachIndexed { i, v -> text = text.replace("{{${i + 1}}}", v) }
            val sent = synchronized(office) {
                office.message(conv, office.account.userId, office.account.name, text).also { conv.waitingSince = null; office.touch(conv) }
            }
            office.push(call.user.id, "change", stubJson.encodeToJsonElement(OfficeChange.serializer(), synchronized(office) { office.change(conv) }))
            call.okOf(WaSent.serializer(), WaSent(sent))
        }

        route("link") {
            get {
                val conv = waConv(office) ?: return@get
                call.okOf(WaLinked.serializer(), WaLinked(synchronized(office) { conv.student?.let { "o-$it" } }))
            }
            put {
                val conv = waConv(office) ?: return@put
                val target = call.receive<WaLinkBody>().userId
                if (office.waStudent(target) == null) return@put call.fail(HttpStatusCode.NotFound, "unknown_student", "No such student")
                val linked = synchronized(office) { conv.student = target; office.touch(conv); "o-$target".takeIf { it in office.convs } }
                call.okOf(WaLinked.serializer(), WaLinked(linked))
            }
        }
    }
}

private fun Route.aiRoutes(ai: AiStub, state: StubState) {
    route("app/ai") {
        get {
            val u = call.user
            val courses = state.courses.filter { state.isEnrolled(u.id, it.id) }
            call.okOf(AiInfo.serializer(), AiInfo(on = true, welcome = "Hello ${u.name.substringBefore(' ')}, ask me about your courses.",
                suggestions = courses.map { "What is in ${it.title}?" }))
        }

        route("messages") {
            get {
                val before = call.request.queryParameters["before"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
                val page = synchronized(ai) {
                    val older = ai.history[call.user.id].orEmpty().filter { before == null || Instant.parse(it.createdAt!!) < before }.asReversed()
                    AiPage(older.take(AI_PAGE), older.size > AI_PAGE)
                }
                call.okOf(AiPage.serializer(), page)
            }

            delete {
                synchronized(ai) { ai.history.remove(call.user.id) }
                call.ok(boolMap, mapOf("cleared" to true))
            }

            put("{id}/feedback") {
                val value = call.receive<JsonObject>()["value"]?.jsonPrimitive?.contentOrNull
                ai.feedbackGate?.await()
                if (value != null && value != "up" && value != "down") return@put call.fail(HttpStatusCode.BadRequest, "bad_value", "Feedback is up or down")
                val found = synchronized(ai) {
                    val list = ai.history[call.user.id] ?: return@synchronized false
                    val i = list.indexOfFirst { it.id == call.parameters["id"] && it.role == "assistant" }
                    if (i >= 0) list[i] = list[i].copy(feedback = value)
                    i >= 0
                }
                if (!found) return@put call.fail(HttpStatusCode.NotFound, "not_found", "No such answer")
                call.ok(boolMap, mapOf("saved" to true))
            }

            post {
                val uid = call.user.id
                val body = call.receive<com.selvario.chat.ai.AiAskBody>()
                if (!ai.available) return@post call.fail(HttpStatusCode.ServiceUnavailable, "ai_unavailable", "The assistant is resting. Try again soon.")
                val question = synchronized(ai) {
                    val list = ai.history.getOrPut(uid) { mutableListOf() }
                    // Asked again under the same client id (a retry): the earlier try and its answer go.
                    val i = list.indexOfFirst { it.clientId == body.clientId }
                    if (i >= 0) { list.removeAt(i); if (i < list.size && list[i].role == "assistant") list.removeAt(i) }
                    AiMessage(ai.id(), "user", body.clientId, body.text, createdAt = ai.at()).also { list += it }
                }
                call.respondTextWriter(ContentType.Text.EventStream) {
                    suspend fun event(name: String, data: JsonElement) { write("event: $name\ndata: $data\n\n"); flush() }
                    event("question", stubJson.encodeToJsonElement(AiMessage.serializer(), question))
                    if (body.text.none { it.isLetter() }) {
                        event("error", stubJson.encodeToJsonElement(AiStreamError.serializer(), AiStreamError("unclear", "Ask in words, please.")))
                        return@respondTextWriter
                    }
                    event("delta", stubJson.encodeToJsonElement(AiDelta.serializer(), AiDelta("Thinking…")))
                    event("reset", buildJsonObject { })
                    val text = ai.answer(body.text)
                    text.split(" ").forEachIndexed { i, w -> event("delta", stubJson.encodeToJsonElement(AiDelta.serializer(), AiDelta(if (i == 0) w else " $w"))) }
                    val answer = synchronized(ai) {
                        AiMessage(ai.id(), "assistant", text = text, replies = listOf("Tell me more"), createdAt = ai.at()).also { ai.history.getValue(uid) += it }
                    }
                    event("answer", stubJson.encodeToJsonElement(AiMessage.serializer(), answer))
                }
            }
        }
    }
}
