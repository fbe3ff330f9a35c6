/*
 * Stand-in for the school API server's expense-claim routes (`v1/app/accounts/...`), which can't be
 * had here. Staff (instructors and admins) claim back what they paid; admins approve or reject the
 * claims of others. Everything is computed from the in-memory [AccountsStore] beside [StubState]:
 * a sent claim shows in the approvers' list, its decision in the claimant's, and an uploaded bill is
 * served back at its link.
 */
package stubs

import com.selvario.accounts.AccActBody
import com.selvario.accounts.AccAdded
import com.selvario.accounts.AccBill
import com.selvario.accounts.AccBillLink
import com.selvario.accounts.AccClaim
import com.selvario.accounts.AccClaimPage
import com.selvario.accounts.AccHead
import com.selvario.accounts.AccHeads
import com.selvario.accounts.AccStatus
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.readRemaining
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.WeakHashMap
import kotlinx.io.readByteArray

class AccountsStore {
    class Bill(val name: String, val mime: String, val bytes: ByteArray)
    class Claim(val userId: String, var claim: AccClaim, val bills: MutableList<Bill>)

    val heads = listOf(AccHead("h1", "Travel"), AccHead("h2", "Food"), AccHead("h3", "Office supplies"))
    /** Newest first. */
    val claims = mutableListOf<Claim>()
    private var seq = 0
    /** Own-claims pages of a user wait here while the user's gate is set (tests hold a load in flight). */
    val claimsGates = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.CompletableDeferred<Unit>>()

    fun canClaim(user: StubUser) = user.role != "student"
    fun canApprove(user: StubUser) = user.role == "admin"

    /** The claim as [viewer] sees it. */
    fun view(c: Claim, viewer: StubUser): AccClaim = c.claim.copy(
        mine = c.userId == viewer.id,
        bills = c.bills.size,
        bill = c.bills.mapIndexed { i, b -> AccBill(i, b.name, b.mime, b.bytes.size.toLong()) },
        mayDecide = canApprove(viewer) && c.userId != viewer.id && c.claim.state == "waiting",
    )

    @Synchronized fun waitingFor(user: StubUser): List<Claim> =
        if (canApprove(user)) claims.filter { it.userId != user.id && it.claim.state == "waiting" } else emptyList()

    @Synchronized fun mine(user: StubUser): List<Claim> = claims.filter { it.userId == user.id }

    @Synchronized fun find(id: String): Claim? = claims.firstOrNull { it.claim.id == id }

    @Synchronized fun add(user: StubUser, head: AccHead, paisa: Long, day: String, note: String, bill: Bill?): Claim {
        seq++
        val claim = AccClaim(
            id = "cl$seq", number = "EXP-%04d".format(seq), day = day, head = head.name, note = note,
            amountPaisa = paisa, currency = "NPR", state = "waiting", claim = true, by = user.name,
            sentAt = Instant.now().toString(), toPayPaisa = paisa, duePaisa = paisa,
        )
        return Claim(user.id, claim, listOfNotNull(bill).toMutableList()).also { claims.add(0, it) }
    }

    /** Null when done; otherwise the status and message to refuse with. */
    @Synchronized fun decide(c: Claim, by: StubUser, approve: Boolean, note: String): Pair<HttpStatusCode, String>? {
        if (c.claim.state != "waiting") return HttpStatusCode.Conflict to "This claim was already ${c.claim.state}"
        if (!approve && note.trim().length < 3) return HttpStatusCode.UnprocessableEntity to "Write why it is not approved"
        c.claim = c.claim.copy(
            state = if (approve) "approved" else "rejected", decidedBy = by.name,
            decidedAt = Instant.now().toString(), decisionNote = note.trim(), why = if (approve) "" else note.trim(),
        )
        return null
    }

    fun page(list: List<Claim>, page: Int, viewer: StubUser): AccClaimPage {
        val from = (page - 1).coerceAtLeast(0) * PAGE
        return AccClaimPage(list.drop(from).take(PAGE).map { view(it, viewer).toRow() }, list.size, page)
    }

    companion object { const val PAGE = 5 }
}

private val accountsStores = WeakHashMap<StubState, AccountsStore>()

fun StubState.accountsStore(): AccountsStore = synchronized(accountsStores) { accountsStores.getOrPut(this) { AccountsStore() } }

private fun ApplicationCall.pageParam() = request.queryParameters["page"]?.toIntOrNull() ?: 1

private fun ApplicationCall.origin() = "http://${request.local.serverHost}:${request.local.serverPort}/"

fun Route.accountsRoutes(state: StubState) {
    val store = state.accountsStore()
    route("app/accounts") {
        get("status") {
            val u = call.user
            if (!store.canClaim(u)) return@get call.fail(HttpStatusCode.Forbidden, "not_staff", "Expenses are for staff")
            call.ok(AccStatus.serializer(), AccStatus(
                on = true, ready = true, claim = true, approve = store.canApprove(u), currency = "NPR", calendar = "ad",
                today = LocalDate.now(ZoneOffset.UTC).toString(), waiting = store.waitingFor(u).size, timeZone = "Asia/Kathmandu",
            ))
        }
        get("heads") {
            if (!store.canClaim(call.user)) return@get call.fail(HttpStatusCode.Forbidden, "not_staff", "Expenses are for staff")
            call.ok(AccHeads.serializer(), AccHeads(store.heads))
        }
        // Own claims are listed under both paths the app's clients use.
        for (path in listOf("claims", "me/claims")) get(path) {
            store.claimsGates[call.user.id]?.await()
            call.ok(AccClaimPage.serializer(), store.page(store.mine(call.user), call.pageParam(), call.user))
        }
        get("me/claims/{id}") {
            val c = store.find(call.parameters["id"]!!)?.takeIf { it.userId == call.user.id }
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such claim")
            call.ok(AccClaim.serializer(), store.view(c, call.user))
        }
        post("claims") {
            val u = call.user
            if (!store.canClaim(u)) return@post call.fail(HttpStatusCode.Forbidden, "not_staff", "Expenses are for staff")
            val fields = mutableMapOf<String, String>()
            var bill: AccountsStore.Bill? = null
            call.receiveMultipart().forEachPart { part ->
                when (part) {
                    is PartData.FormItem -> fields[part.name.orEmpty()] = part.value
                    is PartData.FileItem -> bill = AccountsStore.Bill(
                        part.originalFileName ?: "bill", part.contentType?.toString() ?: "application/octet-stream",
                        part.provider().readRemaining().readByteArray(),
                    )
                    else -> Unit
                }
                part.dispose()
            }
            val head = store.heads.firstOrNull { it.id == fields["head_id"] }
                ?: return@post call.fail(HttpStatusCode.UnprocessableEntity, "bad_head", "This expense head is not in use")
            val amount = fields["amount"]?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO && it.scale() <= 2 }
                ?: return@post call.fail(HttpStatusCode.UnprocessableEntity, "bad_amount", "The amount is not valid")
            val day = fields["spent_on"].orEmpty()
            if (runCatching { LocalDate.parse(day) }.isFailure) return@post call.fail(HttpStatusCode.UnprocessableEntity, "bad_day", "The day is not valid")
            val c = store.add(u, head, amount.movePointRight(2).toLong(), day, fields["note"].orEmpty(), bill)
            call.ok(AccAdded.serializer(), AccAdded(store.view(c, u)))
        }
        get("approvals") {
            val u = call.user
            if (!store.canApprove(u)) return@get call.fail(HttpStatusCode.Forbidden, "not_approver", "You do not approve expenses")
            call.ok(AccClaimPage.serializer(), store.page(store.waitingFor(u), call.pageParam(), u))
        }
        get("approvals/{id}") {
            val u = call.user
            val c = store.find(call.parameters["id"]!!)?.takeIf { store.canApprove(u) && it.userId != u.id }
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such claim")
            call.ok(AccClaim.serializer(), store.view(c, u))
        }
        post("approvals/{id}/act") {
            val u = call.user
            val c = store.find(call.parameters["id"]!!)?.takeIf { store.canApprove(u) && it.userId != u.id }
                ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such claim")
            val body = call.receive<AccActBody>()
            if (body.action != "approve" && body.action != "reject") return@post call.fail(HttpStatusCode.BadRequest, "bad_action", "Unknown action")
            store.decide(c, u, body.action == "approve", body.note)?.let { (status, message) ->
                return@post call.fail(status, if (status == HttpStatusCode.Conflict) "already_decided" else "bad_note", message)
            }
            call.ok(AccClaim.serializer(), store.view(c, u))
        }
        get("bills/{id}/{i}/link") {
            val u = call.user
            val c = store.find(call.parameters["id"]!!)?.takeIf { it.userId == u.id || store.canApprove(u) }
            val i = call.parameters["i"]!!.toIntOrNull() ?: -1
            val b = c?.bills?.getOrNull(i) ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such bill")
            val url = "${call.origin()}v1/app/accounts/bills/${c.claim.id}/$i/file"
            call.ok(AccBillLink.serializer(), AccBillLink(url, b.mime, b.name, 10))
        }
        get("bills/{id}/{i}/file") {
            val u = call.user
            val c = store.find(call.parameters["id"]!!)?.takeIf { it.userId == u.id || store.canApprove(u) }
            val b = c?.bills?.getOrNull(call.parameters["i"]!!.toIntOrNull() ?: -1)
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such bill")
            call.respondBytes(b.bytes, ContentType.parse(b.mime))
        }
    }
}
