/*
 * Checks the office API's WhatsApp features as a1 against the server: the lead card, route mode,
 * earlier conversation pages, template sending and linking to a student.
 */
package office

import api.ApiResult
import chat.ok
import com.selvario.chat.office.OfficeChatStore
import com.selvario.chat.office.WaValues
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.office
import testsupport.TestApp

class OfficeWhatsAppTest {
    @Test
    fun `lead card, route mode, earlier messages, templates and linking a student`() = runBlocking {
        TestApp().use { app ->
            app.signIn("a1")
            val api = app.get<OfficeChatStore>().officeApi

            val card = api.getCard("o-wa1").ok()
            assertEquals("+9779800000001", card.contact?.phone)
            assertTrue(card.window.open && card.canFreeForm)
            assertEquals(listOf("s1"), card.candidates.map { it.id })
            assertEquals(listOf("o-wa0" to 3), card.earlier.map { it.conversationId to it.messages })

            assertEquals("app_first", api.route("o-wa1", "app_first").ok().route.mode)
            // The route change persists, so a fresh card reports the new mode.
            assertEquals("app_first", api.getCard("o-wa1").ok().route.mode)

            val newest = api.getEarlierPage("o-wa1", "o-wa0", null).ok()
            assertEquals(listOf(2L, 3L), newest.messages.map { it.seq })
            assertTrue(newest.hasMore)
            // Passing seq 2 as the cursor returns what comes before it: the first message, with no
            // more pages.
            val oldest = api.getEarlierPage("o-wa1", "o-wa0", 2).ok()
            assertEquals(listOf("Earlier question 1"), oldest.messages.map { it.text })
            assertFalse(oldest.hasMore)

            val template = api.getTemplates().ok().templates.first { it.name == "fee_reminder" }
            // The fee reminder needs two body values; with only one, the server refuses it with
            // 400.
            assertEquals(400, (api.send("o-wa1", template.id, WaValues(body = listOf("Asha"))) as ApiResult.Failure).status)
            val sent = api.send("o-wa1", template.id, WaValues(body = listOf("Asha", "1500"))).ok().message!!
            assertEquals("Dear Asha, your fee of NPR 1500 is due.", sent.text)
            // The sent message is stored as the conversation's newest message.
            assertEquals(sent, app.server.state.office().convs.getValue("o-wa1").messages.last())

            assertEquals(null, api.getLinkedStatus("o-wa1").ok().conversationId)
            assertEquals("o-s1", api.link("o-wa1", "s1").ok().conversationId)
            assertEquals("o-s1", api.getLinkedStatus("o-wa1").ok().conversationId)
            // Linking to s1 ties the conversation to o-s1 and puts the student on the card.
            assertEquals("s1", api.getCard("o-wa1").ok().student?.id)
        }
    }
}
