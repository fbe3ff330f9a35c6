/*
 * Checks that changes made by another staff member through their own client reach t1's store over
 * the realtime socket and update its list and notes.
 */
package office

import chat.ok
import com.selvario.chat.office.LeadChange
import com.selvario.chat.office.OfficeChatStore
import com.selvario.chat.office.WaValues
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.chat
import testsupport.TestApp
import testsupport.eventually

class OfficeEventsTest {
    @Test
    fun `office changes another member of staff makes arrive over realtime and update the list`() = runBlocking {
        TestApp().use { app ->
            app.signIn("t1")
            val store = app.get<OfficeChatStore>()
            store.loadHome().ok()
            store.load()
            // Loads the second page too, so that o-wa1 is in the list.
            store.loadMore()
            store.start()
            val chat = app.server.state.chat()
            // Waits until the server holds a socket for t1, since events sent before that would
            // not reach the store.
            eventually { synchronized(chat) { chat.sockets["t1"]?.isNotEmpty()?.takeIf { it } } }
            fun line(id: String) = store.conversations.value.first { it.id == id }
            val other = app.officeAs("a1")

            other.assign("o-wa1", "a1").ok()
            eventually { line("o-wa1").assignedTo?.takeIf { it.userId == "a1" } }
            // The assignment also adds a note naming the new assignee.
            eventually { store.notes("o-wa1").first().singleOrNull()?.takeIf { it.text == "Assigned to Anil Admin" } }

            other.updateLead("o-s1", LeadChange(stage = "interested")).ok()
            eventually { line("o-s1").lead?.takeIf { it.stage == "interested" } }

            other.send("o-wa1", "t-welcome", WaValues(body = listOf("Asha"))).ok()
            eventually { line("o-wa1").lastMessage?.takeIf { it.preview == "Hello Asha, thanks for writing to us." } }
            // The template message answers the conversation, so it is no longer waiting.
            assertEquals(null, line("o-wa1").waitingSince)
        }
    }
}
