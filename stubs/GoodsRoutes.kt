/*
 * Stand-in for the school API server's goods routes (`v1/app/goods/...`), which can't be had here:
 * physical goods that come with a course or plan and the shipments that carry them to students.
 * Everything is computed from the in-memory [GoodsStore] beside [StubState]: each student gets three
 * shipments (one out for delivery, one waiting for an address, one delivered) the first time they
 * ask; an address change shows in the shipment and becomes the saved address; each watch of a live
 * shipment moves the rider one step along the route.
 */
package stubs

import com.selvario.goods.AddressInput
import com.selvario.goods.GoodsConfig
import com.selvario.goods.GoodsDone
import com.selvario.goods.GoodsForProduct
import com.selvario.goods.GoodsItem
import com.selvario.goods.GoodsOffice
import com.selvario.goods.GoodsPay
import com.selvario.goods.GoodsSet
import com.selvario.goods.GoodsZone
import com.selvario.goods.ProblemBody
import com.selvario.goods.SavedAddress
import com.selvario.goods.Shipment
import com.selvario.goods.ShipmentAddress
import com.selvario.goods.ShipmentCan
import com.selvario.goods.ShipmentHistory
import com.selvario.goods.ShipmentLive
import com.selvario.goods.ShipmentPage
import com.selvario.goods.ShipmentPartner
import com.selvario.goods.ShipmentProof
import com.selvario.goods.ShipmentStatus
import com.selvario.goods.TrackPos
import com.selvario.goods.WatchAnswer
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.time.Instant
import java.util.WeakHashMap
import kotlin.math.roundToLong

class GoodsStore(private val state: StubState) {
    /** The rider's route for a live shipment, as lat/lng points. */
    val route = listOf(27.7000 to 85.3000, 27.7010 to 85.3020, 27.7025 to 85.3035, 27.7040 to 85.3050, 27.7060 to 85.3070)

    private val shipments = mutableMapOf<String, MutableList<Shipment>>()
    val saved = mutableMapOf<String, SavedAddress>()
    /** Shipment id → the rider's step along [route]. */
    val steps = mutableMapOf<String, Int>()
    /** Shipments some client is watching. */
    val watched = mutableSetOf<String>()

    val sets = listOf(
        GoodsSet(
            id = "set-c1", planId = "p1", title = "Course kit", note = "Sent after you join", withCourses = true,
            items = listOf(GoodsItem("book1", "Workbook", "Printed practice book"), GoodsItem("pen1", "Pen set", qty = 3)),
            pay = GoodsPay(mode = "separate", goodsPaisa = 150000, delivery = "zones",
                zones = listOf(GoodsZone("Inside the valley", 10000), GoodsZone("Outside the valley", 25000)),
                taxRatePct = 13.0, taxName = "VAT"),
        ),
    )

    private fun status(key: String, name: String, color: String) = ShipmentStatus(key, name, key, color)

    fun live(id: String, step: Int) = ShipmentLive("trk-$id", pos(id, step), (route.size - 1 - step) * 2)

    fun pos(id: String, step: Int) = TrackPos("trk-$id", step.toLong(), step.toLong(), route[step].first, route[step].second)

    /** The user's shipments, newest first, made the first time they ask. */
    @Synchronized fun of(user: StubUser): MutableList<Shipment> = shipments.getOrPut(user.id) {
        val course = state.courses.firstOrNull()
        val base = Shipment(ownerType = "course", ownerId = course?.id, ownerName = course?.title.orEmpty(),
            items = sets.first().items, itemsText = sets.first().items.joinToString { it.name })
        val now = Instant.now()
        val onWay = "g-${user.id}-1"
        steps[onWay] = 0
        mutableListOf(
            base.copy(id = onWay, code = "SHP-1", status = status("out", "On the way", "blue"),
                address = ShipmentAddress(user.name, "9800000000", "Ward 4, Lakeside", city = "Pokhara", text = "Ward 4, Lakeside, Pokhara"),
                partner = ShipmentPartner(name = "Ram", phone = "9811111111", vehicle = "Bike"),
                can = ShipmentCan(editAddress = true), createdAt = now.minusSeconds(3600).toString(), live = live(onWay, 0)),
            base.copy(id = "g-${user.id}-2", code = "SHP-2", status = status("address", "Needs your address", "orange"),
                needsAddress = true, can = ShipmentCan(editAddress = true), createdAt = now.minusSeconds(7200).toString()),
            base.copy(id = "g-${user.id}-3", code = "SHP-3", status = status("delivered", "Delivered", "green"), open = false,
                can = ShipmentCan(editAddress = false), createdAt = now.minusSeconds(86400).toString(),
                deliveredAt = now.minusSeconds(43200).toString(), proof = ShipmentProof(user.name, now.minusSeconds(43200).toString())),
        )
    }

    @Synchronized fun find(user: StubUser, id: String): Shipment? = of(user).firstOrNull { it.id == id }

    @Synchronized fun update(user: StubUser, id: String, change: (Shipment) -> Shipment): Shipment {
        val list = of(user)
        val i = list.indexOfFirst { it.id == id }
        return change(list[i]).also { list[i] = it }
    }

    fun history(user: StubUser, name: String, meaning: String, note: String = "") =
        ShipmentHistory(id = "h${System.nanoTime()}", name = name, meaning = meaning, note = note, at = Instant.now().toString(), by = user.name)

    /** One step further along the route, stopping at its end. */
    @Synchronized fun advance(id: String): Int = ((steps[id] ?: 0) + 1).coerceAtMost(route.size - 1).also { steps[id] = it }

    companion object { const val PAGE = 2 }
}

private val goodsStores = WeakHashMap<StubState, GoodsStore>()

fun StubState.goodsStore(): GoodsStore = synchronized(goodsStores) { goodsStores.getOrPut(this) { GoodsStore(this) } }

/** Google's encoded polyline format, the one the app's PolylineDecoder reads. */
fun encodePolyline(points: List<Pair<Double, Double>>): String = buildString {
    var lastLat = 0L
    var lastLng = 0L
    fun put(delta: Long) {
        var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
        while (v >= 0x20) { append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
        append((v.toInt() + 63).toChar())
    }
    for ((lat, lng) in points) {
        val la = (lat * 1e5).roundToLong()
        val ln = (lng * 1e5).roundToLong()
        put(la - lastLat); put(ln - lastLng)
        lastLat = la; lastLng = ln
    }
}

fun Route.goodsRoutes(state: StubState) {
    val store = state.goodsStore()
    route("app/goods") {
        get("config") {
            if (call.user.role != "student") return@get call.fail(HttpStatusCode.NotFound, "goods_off", "Goods are sent to students only")
            call.ok(GoodsConfig.serializer(), GoodsConfig(on = true, office = GoodsOffice("Main office", "014000000", "Putalisadak, Kathmandu", "10-5")))
        }
        get("for") {
            val kind = call.request.queryParameters["kind"]
            val id = call.request.queryParameters["id"]
            val sets = when (kind) {
                "course" -> store.sets.filter { it.id == "set-$id" && state.courses.any { c -> c.id == id } }
                "plan" -> store.sets.filter { it.planId == id }
                else -> return@get call.fail(HttpStatusCode.BadRequest, "bad_kind", "Unknown kind")
            }
            call.ok(GoodsForProduct.serializer(), GoodsForProduct("NPR", sets))
        }
        get("shipments") {
            val u = call.user
            val all = store.of(u).toList().filter { call.request.queryParameters["open"] != "1" || it.open }
            val before = call.request.queryParameters["before"]
            val from = if (before == null) 0 else all.indexOfFirst { it.id == before } + 1
            val page = all.drop(from).take(GoodsStore.PAGE)
            val next = if (from + page.size < all.size) page.lastOrNull()?.id else null
            call.ok(ShipmentPage.serializer(), ShipmentPage(page, next, all.count { it.needsAddress }, store.saved[u.id]))
        }
        get("shipments/{id}") {
            val s = store.find(call.user, call.parameters["id"]!!) ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such shipment")
            call.ok(Shipment.serializer(), s.copy(live = s.live?.let { store.live(s.id, store.steps[s.id] ?: 0) }))
        }
        put("shipments/{id}/address") {
            val u = call.user
            val s = store.find(u, call.parameters["id"]!!) ?: return@put call.fail(HttpStatusCode.NotFound, "not_found", "No such shipment")
            val input = call.receive<AddressInput>()
            if (!s.can.editAddress) return@put call.fail(HttpStatusCode.Conflict, "address_locked", "The address can no longer change")
            if (input.phone.isBlank() || (input.method == "delivery" && input.line.isBlank()))
                return@put call.fail(HttpStatusCode.UnprocessableEntity, "bad_address", "Give a phone number and the address")
            val address = ShipmentAddress(input.name, input.phone, input.line, input.landmark, input.city, input.district,
                input.state, input.pin, input.lat, input.lng, listOf(input.line, input.city).filter { it.isNotBlank() }.joinToString(", "))
            store.saved[u.id] = SavedAddress(input.method, address)
            call.ok(Shipment.serializer(), store.update(u, s.id) {
                it.copy(address = address, method = input.method, needsAddress = false,
                    history = it.history + store.history(u, "Address changed", "address"))
            })
        }
        post("shipments/{id}/watch") {
            val s = store.find(call.user, call.parameters["id"]!!) ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such shipment")
            if (s.live == null) return@post call.ok(WatchAnswer.serializer(), WatchAnswer(live = false))
            synchronized(store) { store.watched += s.id }
            val step = store.advance(s.id)
            call.ok(WatchAnswer.serializer(), WatchAnswer(true, "trk-${s.id}", store.pos(s.id, step),
                encodePolyline(store.route.drop(step)), (store.route.size - 1 - step) * 2, 60))
        }
        delete("shipments/{id}/watch") {
            val s = store.find(call.user, call.parameters["id"]!!) ?: return@delete call.fail(HttpStatusCode.NotFound, "not_found", "No such shipment")
            call.ok(GoodsDone.serializer(), GoodsDone(synchronized(store) { store.watched.remove(s.id) }))
        }
        post("shipments/{id}/received") {
            val u = call.user
            val s = store.find(u, call.parameters["id"]!!) ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such shipment")
            if (!s.open) return@post call.fail(HttpStatusCode.Conflict, "already_received", "This shipment was already received")
            val now = Instant.now().toString()
            call.ok(Shipment.serializer(), store.update(u, s.id) {
                it.copy(status = ShipmentStatus("delivered", "Delivered", "delivered", "green"), open = false, live = null,
                    deliveredAt = now, proof = ShipmentProof(u.name, now), can = it.can.copy(editAddress = false),
                    history = it.history + store.history(u, "Received", "delivered"))
            })
        }
        post("shipments/{id}/problem") {
            val u = call.user
            val s = store.find(u, call.parameters["id"]!!) ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such shipment")
            val text = call.receive<ProblemBody>().text.trim()
            if (text.length < 3) return@post call.fail(HttpStatusCode.UnprocessableEntity, "bad_text", "Say what went wrong")
            call.ok(Shipment.serializer(), store.update(u, s.id) { it.copy(history = it.history + store.history(u, "Problem reported", "problem", text)) })
        }
    }
}
