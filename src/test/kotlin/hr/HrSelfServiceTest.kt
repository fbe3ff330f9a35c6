/*
 * Runs the HR self-service repository through a full change-request cycle with three users on one
 * app: t1 requests, a1 approves, then t1 returns. Actions return results with ok, value and
 * status, while flows carry loaded data and are read with the package's blocking await. Between
 * users, refresh(force = true) reloads the status gate for the new account. The second test covers
 * a 409 when the server already holds another decision, and a 403 on status that turns HR off and
 * clears the profile.
 */
package hr

import app.net.httpClientQualifier
import com.selvario.hr.HrBankInput
import com.selvario.hr.HrChange
import com.selvario.hr.HrRepository
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import preferences.PreferenceStore
import stubs.hr
import testsupport.TestApp

class HrSelfServiceTest {
    @Test
    fun `status gate, profile, team, documents, requests, approvals and cancel`() = TestApp().use { app ->
        app.signIn("t1")
        val hr = app.get<HrRepository>()
        val server = app.server.state.hr()
        hr.refresh()
        hr.statusFlow.await { it?.on == true && it.employee }

        hr.refreshMe()
        // The profile in the flow has bank last4 4321, but the cached copy under hr:t1:me must not
        // contain it.
        assertEquals("4321", hr.meFlow.await { it.value != null }.value!!.employee.bank.last4)
        // Bank and ids never reach the cache.
        val prefs = app.get<PreferenceStore>()
        // Polls every 20 ms for up to 30 s because the cache entry may be written after the flow
        // updates.
        runBlocking { kotlinx.coroutines.withTimeout(30_000) { while (prefs.getString("hr:t1:me") == null) kotlinx.coroutines.delay(20) } }
        assertFalse("4321" in prefs.getString("hr:t1:me")!!)

        hr.refreshTeam()
        assertEquals("Anil Admin", hr.teamFlow.await { it.value != null }.value!!.lead?.name)

        hr.refreshDocuments()
        val docs = hr.documentsFlow.await { it.value != null }.value!!.documents
        assertEquals(2, docs.size)
        val link = runBlocking { hr.openDocument(docs[0].id) }
        assertTrue(link.ok && link.value!!.url.startsWith("http://127.0.0.1:"))
        // Fetches the returned link with the plain HTTP client and checks that the body starts as
        // a PDF naming the document's title.
        val file = runBlocking { app.koin.get<HttpClient>(httpClientQualifier()).get(link.value!!.url).readRawBytes() }
        assertTrue(String(file).startsWith("%PDF-1.4\n% ${docs[0].title}"))
        // Removing the second document updates both the flow and the stub without a refresh.
        assertTrue(runBlocking { hr.removeDocument(docs[1].id) }.ok)
        assertEquals(listOf(docs[0].id), hr.documentsFlow.value.value!!.documents.map { it.id })
        assertEquals(listOf(docs[0].id), server.documents["t1"]!!.map { it.id })

        // A change request: the phone is saved at once, the bank waits on the manager.
        val answer = runBlocking { hr.submitChange(HrChange(phone = "9841000000", bank = HrBankInput("NIC Asia", "Putalisadak", "Tara Teacher", "0012345678"))) }
        assertTrue(answer.ok)
        assertEquals(listOf("phone"), answer.value!!.changed)
        val requestId = answer.value!!.request!!.id
        assertEquals(listOf(requestId), hr.requestsFlow.await { !it.value.isNullOrEmpty() }.value!!.map { it.id })
        assertEquals("9841000000", hr.meFlow.await { it.value?.employee?.phone == "9841000000" }.value!!.employee.phone)

        // The approver sees it in the inbox, opens it, must give a reason to reject, then approves.
        app.signIn("a1")
        hr.refresh(force = true)
        hr.statusFlow.await { it?.on == true }
        hr.loadInbox()
        assertEquals(listOf(requestId), hr.inboxFlow.await { !it.value.isNullOrEmpty() }.value!!.map { it.id })
        hr.refreshRequest(requestId)
        assertTrue(hr.requestFlow.await { it.data.value?.id == requestId && !it.data.kept }.data.value!!.can)
        // A note of a single space counts as no reason, so the rejection fails and the request
        // stays pending.
        val noNote = runBlocking { hr.decideRequest(requestId, approve = false, note = " ") }
        assertFalse(noNote.ok)
        assertEquals("pending", server.requests.single().request.status)
        val approved = runBlocking { hr.decideRequest(requestId, approve = true, note = "") }
        assertTrue(approved.ok)
        assertEquals("approved", approved.value!!.status)
        assertEquals("Approved. The change was made.", hr.requestFlow.value.done)
        // Approval applies the bank change, so the stored last4 now comes from the new account
        // number.
        assertEquals("5678", server.employees["t1"]!!.bank.last4)
        hr.inboxFlow.await { it.value?.isEmpty() == true }

        // Back as the requester: the decision shows in my requests; a new request can be taken back.
        app.signIn("t1")
        hr.refresh(force = true)
        hr.statusFlow.await { it?.on == true }
        hr.refreshRequests()
        assertEquals("approved", hr.requestsFlow.await { it.value?.firstOrNull()?.status == "approved" }.value!!.first().status)
        // A second request with personal data only, which stays pending and so can be cancelled.
        val second = runBlocking { hr.submitChange(HrChange(personal = mapOf("bloodGroup" to "O+"))) }.value!!.request!!.id
        hr.refreshRequest(second)
        hr.requestFlow.await { it.data.value?.id == second && it.data.value?.canCancel == true }
        val cancelled = runBlocking { hr.cancelRequest(second) }
        assertEquals("cancelled", cancelled.value!!.status)
        assertEquals("cancelled", server.requests.single { it.request.id == second }.request.status)
    }

    @Test
    fun `a decision made elsewhere answers 409, and a 403 status closes HR`() = TestApp().use { app ->
        app.signIn("t1")
        val hr = app.get<HrRepository>()
        val server = app.server.state.hr()
        hr.refresh()
        hr.statusFlow.await { it?.on == true }
        val id = runBlocking { hr.submitChange(HrChange(bank = HrBankInput(accountNumber = "99998888"))) }.value!!.request!!.id

        app.signIn("a1")
        hr.refresh(force = true)
        hr.statusFlow.await { it?.on == true }
        hr.refreshRequest(id)
        hr.requestFlow.await { it.data.value?.id == id && !it.data.kept }
        // Another approver's decision reaches the server first.
        assertNull(server.decide(id, "a1", approve = false, note = "Wrong account"))
        val late = runBlocking { hr.decideRequest(id, approve = true, note = "") }
        assertEquals(409, late.status)
        assertEquals("Someone else has just decided this request.", hr.requestFlow.value.problem)
        // After the 409 the request is reloaded and shows the rejection made elsewhere.
        assertEquals("rejected", hr.requestFlow.await { it.data.value?.status == "rejected" }.data.value!!.status)

        // With a1 removed from staff, the forced status refresh turns HR off and the profile loads
        // as null.
        server.staff.remove("a1")
        hr.refresh(force = true)
        hr.statusFlow.await { it?.on == false }
        hr.refreshMe()
        assertNull(hr.meFlow.await { it.value == null }.value)
    }
}
