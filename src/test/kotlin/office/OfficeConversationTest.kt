/*
 * Exercises the office chat store and its two API clients as teacher t1. Each change is checked
 * three ways: in the reply, in the store's conversation list and home, and in the server's office
 * state. The home is loaded before the list. The line helper reads a conversation's current row
 * from the store each time it is called.
 */
package office

import api.ApiResult
import chat.ok
import com.selvario.chat.office.LeadChange
import com.selvario.chat.office.OfficeChatStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.office
import testsupport.TestApp

class OfficeConversationTest {
    @Test
    fun `pause, assign, lead and follow-up, notes, tags, quick replies, quiet hours and contacts`() = runBlocking {
        TestApp().use { app ->
            app.signIn("t1")
            val store = app.get<OfficeChatStore>()
            store.loadHome().ok()
            store.load()
            val server = app.server.state.office()
            // Throws NoSuchElementException when the id is not in the loaded list.
            fun line(id: String) = store.conversations.value.first { it.id == id }

            assertTrue(store.setPaused(true).ok().paused)
            assertTrue(store.home.value!!.me.paused)
            assertTrue("t1" in server.paused)

            assertEquals("t1", store.assign("o-s1", "t1").ok().assignedTo?.userId)
            // The assignment shows in the list with the staff member's name, not just the id.
            assertEquals("Tara Teacher", line("o-s1").assignedTo?.name)
            // An assignment to someone who is not staff is refused and changes nothing.
            val refused = store.assign("o-s1", "nobody") as ApiResult.Failure
            assertEquals(404, refused.status)
            assertEquals("t1", server.convs.getValue("o-s1").assignedTo?.userId)

            // The interest is sent as a kind and id pair, and the reply names the course title.
            val lead = store.updateLead("o-s2", LeadChange(stage = "payment_pending", interestedIn = listOf("course" to "c2"))).ok().lead!!
            assertEquals("payment_pending", line("o-s2").lead?.stage)
            assertEquals("Chemistry", lead.interestedIn.single().title)
            store.updateLead("o-s2", LeadChange(followUpAt = "2030-01-01T09:00:00Z", followUpNote = "Call back")).ok()
            // A follow-up change leaves the earlier stage as it was.
            assertEquals("2030-01-01T09:00:00Z" to "payment_pending", line("o-s2").lead!!.let { it.followUpAt to it.stage })
            assertEquals("Call back", server.convs.getValue("o-s2").lead?.followUpNote)

            assertTrue(store.loadNotes("o-s2"))
            val notes = store.notes("o-s2").first()
            // One note was on the server before the test; the stage change and the follow-up each
            // add a note after it.
            assertEquals(listOf("Asked about the fees twice", "Stage: Payment pending", "Follow-up set for 2030-01-01T09:00:00Z"), notes.map { it.text })
            assertEquals(notes[1], store.officeApi.getNote("o-s2", notes[1].id).ok())
            assertTrue(store.officeApi.remove(notes[0].id).ok().removed)
            store.loadNotes("o-s2")
            // After removal, a fresh load no longer lists the note.
            assertTrue(store.notes("o-s2").first().none { it.id == notes[0].id })

            assertEquals(listOf("fees"), store.setTag("o-s1", "fees", true).ok().tags)
            assertEquals(listOf("fees"), line("o-s1").tags)
            assertEquals(1, store.officeApi.getTag("o-s1", "fees").ok().count)
            assertEquals(emptyList(), store.setTag("o-s1", "fees", false).ok().tags)
            // Taking the tag off drops its count back to 0.
            assertEquals(0, store.officeApi.getTags().ok().tags.first { it.id == "fees" }.count)

            assertEquals(listOf("/hours", "/fees"), store.officeApi.getQuickReplies().ok().quickReplies.map { it.shortcut })

            // The quiet end time is echoed back, and the reloaded home reports the user as quiet.
            assertEquals("2030-01-01T18:00:00Z", store.setQuiet(true, "2030-01-01T18:00:00Z").ok().quietUntil)
            assertTrue(store.loadHome().ok().me.quiet)

            // Contact search asks the server only from two characters on.
            assertTrue(store.chatApi.getContacts("A").ok().contacts.isEmpty())
            assertEquals(listOf("s1"), store.chatApi.getContacts("Asha").ok().contacts.map { it.userId })
            assertEquals(listOf("o-s1", "o-s2"), store.chatApi.getConversations().ok().conversations.map { it.id })
        }
    }

    @Test
    fun `an office conversation is read and answered, and the reply is read back with it`() = runBlocking {
        TestApp().use { app ->
            app.signIn("t1")
            val api = app.get<OfficeChatStore>().chatApi
            assertEquals(listOf("When does the next batch start?"), api.getMessages("o-s1").ok().messages.map { it.text })
            // The reply gets seq 2, after the one message already in the conversation.
            val reply = api.sendMessage("o-s1", "r-1", "Next Sunday.", null, "text", null, false, null, null, emptyList(), null, null, null).ok()
            assertEquals(2L, reply.message.seq)
            assertEquals(listOf("When does the next batch start?", "Next Sunday."), api.getMessages("o-s1").ok().messages.map { it.text })
            val summary = api.getSummary("o-s1").ok()
            // Answering clears waitingSince and makes the reply the conversation's preview.
            assertEquals("Next Sunday." to null, summary.lastMessage?.preview to summary.waitingSince)
        }
    }
}
