/*
 * Checks the goods repository against the stub goods store through its state flows: each call
 * starts work, and await waits for the flow value that shows it finished. The first test covers
 * the config switch for a student and an instructor, paged shipments, saving an address and its
 * refusal on a delivered shipment, and product prices. The second follows one live shipment
 * through detail, tracking renewed on a realtime reconnect, a pushed position, deselection, a
 * problem report and receipt. updateAddress, reportProblem and markReceived return null on success
 * and a message otherwise.
 */
package goods

import com.selvario.chat.ChatStore
import com.selvario.goods.AddressInput
import com.selvario.goods.GoodsRepository
import com.selvario.goods.ShipmentStatus
import com.selvario.goods.formatPrice
import io.ktor.websocket.close
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import stubs.chat
import stubs.goodsStore
import testsupport.TestApp
import testsupport.await
import testsupport.until

class GoodsTest {
    @Test
    fun `goods - config gate, shipments with paging and saved address, refused address, goods with prices`() = runBlocking {
        TestApp().use { app ->
            val s1 = app.signIn("s1")
            val repo = app.get<GoodsRepository>()
            val store = app.server.state.goodsStore()
            repo.refresh()
            assertTrue(repo.configFlow.await { it != null }!!.on)

            repo.loadShipments()
            val first = repo.listFlow.await { it.loaded }
            // The first page holds 2 shipments and no saved address; loadMoreShipments later
            // brings the third and leaves next null.
            assertEquals(2, first.items.size)
            assertNull(first.saved)
            val needs = first.items.first { it.needsAddress }
            val address = AddressInput(name = "Asha", phone = "9801234567", line = "Ward 2, Bagbazar", city = "Kathmandu")
            // Null means saved: the stub store then holds the line, and the next load reports the
            // address as saved.
            assertNull(repo.updateAddress(needs.id, address))
            assertEquals("Ward 2, Bagbazar", store.find(s1, needs.id)!!.address!!.line)
            repo.loadShipments()
            assertEquals("Kathmandu", repo.listFlow.await { it.saved != null }.saved!!.address!!.city)

            repo.loadMoreShipments()
            val all = repo.listFlow.await { it.items.size == 3 && !it.loading }
            assertNull(all.next)
            // A delivered shipment is one no longer open; its address change comes back as a
            // message and nothing is stored.
            val delivered = all.items.first { !it.open }
            assertEquals("The address can no longer change", repo.updateAddress(delivered.id, address))
            assertEquals(null, store.find(s1, delivered.id)!!.address)

            repo.fetchProduct("course", "c1")
            // Products are keyed as type:id, here course:c1, and this one has a single set.
            val set = repo.productFlow.await { "course:c1" in it }.getValue("course:c1").sets.single()
            assertEquals("Rs 1,500", formatPrice(set.pay.goodsPaisa, "NPR"))
            assertEquals(listOf(10000L, 25000L), set.pay.zones.map { it.paisa })

            app.signIn("t1")
            repo.refresh()
            // The instructor t1 gets the goods config switched off.
            assertFalse(repo.configFlow.await { it != null }!!.on)
        }
    }

    @Test
    fun `shipment - detail, live tracking and pushed events, stop on deselect, problem, received`() = runBlocking {
        TestApp().use { app ->
            val s1 = app.signIn("s1")
            // The chat list loads after the channel's first Ready, so the repository, made after it,
            // hears only the reconnect below: a late first Ready could otherwise renew tracking early.
            val chat = app.get<ChatStore>()
            until { chat.realtimeState.value.isConnected && chat.summaries.value.isNotEmpty() }
            val repo = app.get<GoodsRepository>()
            val store = app.server.state.goodsStore()
            val liveId = store.of(s1).first { it.live != null }.id

            repo.selectShipment(liveId)
            assertEquals("SHP-1", repo.deliveryFlow.await { it.shipment?.code != null && !it.loading }.shipment!!.code)
            // The first watch ends at 1, and its line has one point fewer than the stub route.
            val firstWatch = repo.trackFlow.await { it.last?.end == 1L }
            assertEquals(store.route.size - 1, firstWatch.line.size)
            assertTrue(liveId in store.watched)
            // The refreshed shipment is applied on the repository's own thread, so this comes
            // before the reconnect: deselecting just after it could race its track update.
            store.update(s1, liveId) { it.copy(status = ShipmentStatus("near", "Almost there", "near", "blue")) }
            // The goods.changed event makes the repository take the refreshed shipment, which now
            // carries the near status.
            repo.handleEvent("goods.changed", """{"id":"$liveId","meaning":"near"}""")
            repo.deliveryFlow.await { it.shipment?.status?.key == "near" }

            // The realtime channel drops and reconnects: tracking is renewed.
            synchronized(app.server.state.chat()) { app.server.state.chat().sockets[s1.id]?.toList().orEmpty() }.forEach { it.close() }
            // The renewed watch ends at 2 and keeps the first watch, which ended at 1, as prev.
            assertEquals(1L, repo.trackFlow.await { it.last?.end == 2L }.prev!!.end)
            // The server pushes a position over the realtime channel
            until { chat.realtimeState.value.isConnected }
            // The pushed position is keyed trk- plus the shipment id, which ties it to this
            // shipment's track.
            app.server.state.chat().push(listOf(s1.id), "track.pos") { Json.parseToJsonElement("""{"k":"trk-$liveId","s":9,"t":9,"la":27.71,"ln":85.31}""") }
            assertEquals(27.71, repo.trackFlow.await { it.last?.lat == 27.71 }.last!!.lat)

            repo.deselect(liveId)
            // Deselecting clears the track key at once, but the stub stops watching only later,
            // hence the until.
            assertNull(repo.trackFlow.value.key)
            until { liveId !in store.watched }

            assertNull(repo.reportProblem(liveId, "The box was torn"))
            assertEquals("The box was torn", store.find(s1, liveId)!!.history.last().note)
            assertNull(repo.markReceived(liveId))
            assertFalse(store.find(s1, liveId)!!.open)
            // A second markReceived is refused with a message because the shipment is already
            // closed.
            assertEquals("This shipment was already received", repo.markReceived(liveId))
        }
    }
}
