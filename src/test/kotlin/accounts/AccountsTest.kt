/*
 * Drives AccountsRepository against the test app's server. Each test signs users in, seeds claims
 * through the server's accounts store, and waits on the repository's state flows with await or
 * until. User t1 acts as claimant and a1 as approver. The tests cover the usable-status gate,
 * paged claims, loads crossing an account switch, drafts with bills, and approvals.
 */
package accounts

import app.net.httpClientQualifier
import com.selvario.accounts.AccountsRepository
import com.selvario.accounts.ClaimTexts
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.accountsStore
import testsupport.TestApp
import testsupport.await
import testsupport.until

class AccountsTest {
    /** Signs [userId] in and waits until the repository holds a usable status for them. */
    private suspend fun TestApp.accounts(userId: String): AccountsRepository {
        // Each until round refreshes and then checks, so the helper returns only once the status
        // is usable for the signed-in user.
        signIn(userId)
        val repo = get<AccountsRepository>()
        until { repo.refreshStatus(); repo.statusState.value?.isUsable() == true }
        return repo
    }

    @Test
    fun `claims - status gate, heads, my claims with paging and refresh when stale, one claim`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val student = app.get<AccountsRepository>()
            student.refreshStatus()
            // After a refresh, s1's status is present but not usable; await waits for a non-null
            // value first, so the assertion never reads the initial null.
            assertFalse(student.statusState.await { it != null }!!.isUsable())

            val store = app.server.state.accountsStore()
            val t1 = app.server.state.user("t1")!!
            // Six claims with amounts 1000 to 6000, one more than the first page of five holds, so
            // paging has a second page of one.
            repeat(6) { store.add(t1, store.heads[0], 1000L * (it + 1), "2026-12-01", "Taxi $it", null) }
            val repo = app.accounts("t1")
            repo.loadHeads()
            assertEquals(listOf("Travel", "Food", "Office supplies"), repo.headsState.await { it.value != null }.value!!.map { it.name })

            repo.loadClaims()
            assertEquals(5, repo.claimsState.await { it.value?.size == 5 }.value!!.size)
            assertTrue(repo.hasMoreState.value)
            repo.loadMoreClaims()
            repo.claimsState.await { it.value?.size == 6 }
            assertFalse(repo.hasMoreState.value)

            val newest = store.add(t1, store.heads[1], 45000, "2026-12-02", "Team lunch", null).claim
            // refreshClaimsIfStale is expected to pick up the claim just added on the server and
            // place it first.
            repo.refreshClaimsIfStale()
            assertEquals(newest.id, repo.claimsState.await { it.value?.first()?.id == newest.id }.value!!.first().id)

            repo.selectClaim(newest.id)
            val one = repo.selectedClaimState.await { it.data.value != null }.data.value!!
            assertEquals(45000, one.amountPaisa)
            assertTrue(one.mine)
        }
    }

    @Test
    fun `claims - a load still running when the account changes stays out of the new account`() = runBlocking {
        TestApp().use { app ->
            val store = app.server.state.accountsStore()
            store.add(app.server.state.user("t1")!!, store.heads[0], 1000, "2026-12-01", "Taxi", null)
            val repo = app.accounts("t1")
            // The gate holds t1's claims reply on the server until completed, so the load stays in
            // flight while the account switches.
            val gate = CompletableDeferred<Unit>().also { store.claimsGates["t1"] = it }
            repo.loadClaims()
            repo.claimsState.await { it.loading }
            app.accounts("a1").loadClaims()
            // After switching to a1, the same repository must show a1's fresh empty list, not a
            // value kept from t1.
            assertEquals(emptyList(), repo.claimsState.await { !it.kept && it.value != null }.value)
            gate.complete(Unit)
            // Once t1's held reply is released, the wait shows that it never gets written into
            // a1's state.
            delay(1000)
            assertEquals(emptyList(), repo.claimsState.value.value)

            // One that ends before the repository sees the change is cached under its own account.
            val late = CompletableDeferred<Unit>().also { store.claimsGates["a1"] = it }
            repo.loadClaims()
            repo.claimsState.await { it.loading }
            app.signIn("t1")
            late.complete(Unit)
            repo.claimsState.await { !it.loading }
            delay(500)
            app.accounts("t1")
            // The state is null rather than a1's list after the switch back, so the late a1 reply
            // did not reach t1's state.
            assertNull(repo.claimsState.value.value)
        }
    }

    @Test
    fun `drafts - save with a bill, find, load, refuse bad ones, keep a failed send, send`() = runBlocking {
        TestApp().use { app ->
            val repo = app.accounts("t1")
            val today = repo.statusState.value!!.today
            val photo = byteArrayOf(1, 2, 3, 4, 5)

            // 12.345 has three decimals, so saving succeeds but sending is refused with the amount
            // message; an empty head is refused the same way.
            val badAmount = repo.saveDraft("12.345", today, "h1", "Travel", "Taxi to the office", null, false, null)!!
            assertEquals("The amount is a number with at most 2 decimals", repo.sendDraft(badAmount).message)
            val noHead = repo.saveDraft("100", today, "", "", "Lunch meeting", null, false, null)!!
            assertEquals("Pick what it was for", repo.sendDraft(noHead).message)

            val unknownHead = repo.saveDraft("80", today, "h9", "Old head", "Printer paper", null, false, null)!!
            // h9 passes local checks but the server rejects it with 422, and the draft stays with
            // its try count and the server's problem text.
            val failed = repo.sendDraft(unknownHead)
            assertFalse(failed.ok)
            assertEquals(422, failed.status)
            val kept = repo.findDraft(unknownHead)!!
            assertEquals(1, kept.tries)
            assertEquals("This expense head is not in use", kept.problem)

            val key = repo.saveDraft("250.50", today, "h1", "Travel", "Bus to the exam centre", photo, false, null)!!
            assertTrue(repo.findDraft(key)!!.photo)
            assertContentEquals(photo, repo.loadBill(key))
            val sent = repo.sendDraft(key)
            assertTrue(sent.ok, sent.message)
            // A successful send removes both the draft and its bill, and the new claim leads the
            // cached list.
            assertNull(repo.findDraft(key))
            assertNull(repo.loadBill(key))
            assertEquals(sent.value!!.id, repo.claimsState.value.value!!.first().id)

            val held = app.server.state.accountsStore().find(sent.value!!.id)!!
            // 250.50 is stored as 25050 paisa, and the bill arrives under the name bill.jpg with
            // the same bytes.
            assertEquals(25050, held.claim.amountPaisa)
            assertEquals("Bus to the exam centre", held.claim.note)
            assertEquals("bill.jpg", held.bills.single().name)
            assertContentEquals(photo, held.bills.single().bytes)
        }
    }

    @Test
    fun `approvals - waiting list, one approval, short reject reason, approve, 409 already decided, bill link`() = runBlocking {
        TestApp().use { app ->
            val photo = byteArrayOf(9, 8, 7)
            val claimant = app.accounts("t1")
            val key = claimant.saveDraft("1200", claimant.statusState.value!!.today, "h2", "Food", "Snacks for the open day", photo, false, null)!!
            val id = claimant.sendDraft(key).value!!.id

            val repo = app.accounts("a1")
            repo.loadWaitingList()
            assertEquals(listOf(id), repo.waitingState.await { it.value != null }.value!!.map { it.id })
            repo.selectApproval(id)
            assertTrue(repo.approvalState.await { it.data.value != null }.data.value!!.mayDecide)

            // A two-letter reason is refused with a message, and the claim stays waiting on the
            // server.
            assertEquals("Write why it is not approved", repo.submitApproval(id, false, "no").message)
            assertEquals("waiting", app.server.state.accountsStore().find(id)!!.claim.state)

            val approved = repo.submitApproval(id, true, "")
            assertTrue(approved.ok, approved.message)
            assertEquals("approved", app.server.state.accountsStore().find(id)!!.claim.state)
            assertEquals("Approved. ${app.server.state.user("t1")!!.name} is told in My claims.", repo.approvalState.value.done)

            val again = repo.submitApproval(id, false, "Too late now")
            // A second decision gets 409 from the server, with its message passed through.
            assertEquals(409, again.status)
            assertEquals("This claim was already approved", again.message)

            val link = repo.openBill(id, 0)
            assertTrue(link.ok, link.message)
            // The bill link is fetched with the raw HTTP client from Koin to show that it serves
            // the uploaded bytes.
            val bytes = app.koin.get<HttpClient>(httpClientQualifier()).get(link.value!!.url).readRawBytes()
            assertContentEquals(photo, bytes)

            val mine = app.accounts("t1")
            mine.loadClaims()
            // The claimant's own views show the new state, and ClaimTexts turns it into a note
            // naming the approver.
            assertEquals("approved", mine.claimsState.await { !it.kept && it.value != null }.value!!.first { it.id == id }.state)
            mine.selectClaim(id)
            val seen = mine.selectedClaimState.await { !it.data.loading && it.data.value?.state == "approved" }.data.value!!
            assertEquals("Approved by ${app.server.state.user("a1")!!.name}. The office will pay you back.", ClaimTexts.stateNote(seen))
        }
    }
}
