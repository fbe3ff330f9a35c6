/*
 * Drives the AI chat session as student s1 and matches streamed answers against answerTo, which
 * mirrors the reply text the test server builds. Messages are kept newest first. Each check waits
 * with eventually, because sending, paging, feedback and the file cache all complete
 * asynchronously. The server's history is read under its own lock. Its available flag and feedback
 * gate are switched mid-test, to force a failure and to hold a refused call open.
 */
package office

import com.selvario.chat.ChatFileStore
import com.selvario.chat.ai.AiCached
import com.selvario.chat.ai.AiItemState
import com.selvario.chat.ai.ChatAiSession
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import stubs.ai
import testsupport.TestApp
import testsupport.eventually

class AiSessionTest {
    /**
     * Splits on single spaces and picks the longest word with question marks trimmed, taking the
     * first on ties. For example, "When is the exam?" gives 4 words and "When", since "When" and
     * "exam" both have 4 letters.
     */
    private fun answerTo(q: String) = "You asked: \"$q\". That is ${q.split(" ").size} words; the main one is \"${q.split(" ").maxBy { it.trim('?').length }.trim('?')}\"."

    @Test
    fun `info, streamed answers, newest and older pages, retry, feedback, clear and the per-student cache`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val session = app.get<ChatAiSession>()
            val server = app.server.state.ai()
            assertEquals(listOf("What is in Physics?"), session.fetchAiInfo()!!.suggestions)

            val questions = listOf("What is in Physics?", "When is the exam?", "How long is a class?")
            for (q in questions) {
                // The question is padded with spaces, and the answer checked below is built from
                // the trimmed text, so the padding must be stripped.
                session.sendMessage("  $q ")
                eventually { session.messages.value.firstOrNull()?.takeIf { it.state == AiItemState.DONE && it.message.text == answerTo(q) } }
            }
            // Three questions and three answers make 6 history entries.
            assertEquals(6, synchronized(server) { server.history.getValue("s1").size })

            // The newest page replaces the list; older pages follow it.
            session.refreshLatest()
            eventually { session.messages.value.takeIf { it.size == 4 && session.state.value.hasMore } }
            session.loadOlderPage()
            eventually { session.messages.value.takeIf { it.size == 6 && !session.state.value.loadingOlder } }
            // Newest first: each answer sits above its question, with the latest exchange at the
            // top.
            assertEquals(questions.reversed().flatMap { listOf(answerTo(it), it) }, session.messages.value.map { it.message.text })

            // The service is down: the question fails; once it is up a retry gets it answered.
            server.available = false
            session.sendMessage("Where is the library?")
            val failed = eventually { session.messages.value.firstOrNull { it.state == AiItemState.FAILED } }
            assertEquals("The assistant is resting. Try again soon.", failed.error)
            server.available = true
            session.retryMessage(failed.key)
            eventually { session.messages.value.firstOrNull()?.takeIf { it.message.text == answerTo("Where is the library?") } }
            // Only the retried exchange is added, 6 + 2 = 8, so the failed attempt left nothing in
            // the history.
            assertEquals(8, synchronized(server) { server.history.getValue("s1").size })

            // Feedback is saved; a value the server refuses is rolled back.
            val answer = session.messages.value.first().message
            session.setFeedback(answer.id, "up")
            eventually { synchronized(server) { server.history.getValue("s1").last().feedback } }
            // (The server holds the refused call open until the optimistic value has been seen.)
            val gate = CompletableDeferred<Unit>().also { server.feedbackGate = it }
            session.setFeedback(answer.id, "meh")
            // The refused value is shown at once, before the server answers.
            assertEquals("meh", session.messages.value.first().message.feedback)
            gate.complete(Unit)
            eventually { session.messages.value.first().message.feedback?.takeIf { it == "up" } }
            assertEquals("up", synchronized(server) { server.history.getValue("s1").last().feedback })

            // Only finished messages are cached, under the student's id.
            val files = ChatFileStore()
            val json = Json { ignoreUnknownKeys = true }
            // Waits for a cache that parses and already holds the up feedback, so what is read
            // reflects the feedback write.
            val cached = eventually {
                // (Read while it may be mid-write: an unfinished file counts as not there yet.)
                files.readText("ai-cache.json")?.let { runCatching { json.decodeFromString(AiCached.serializer(), it) }.getOrNull() }?.takeIf { c -> c.messages.any { it.feedback == "up" } }
            }
            assertEquals("s1", cached.owner)
            assertEquals(8, cached.messages.size)

            // Another student does not see the first one's cache.
            app.signIn("s2")
            // After switching to s2, the session drops s1's messages and rewrites the cache under
            // s2.
            session.fetchAiInfo()
            assertTrue(session.messages.value.isEmpty())
            eventually { files.readText("ai-cache.json")?.let { runCatching { json.decodeFromString(AiCached.serializer(), it) }.getOrNull() }?.takeIf { it.owner == "s2" } }

            session.sendMessage("Is there a holiday?")
            eventually { session.messages.value.firstOrNull()?.takeIf { it.state == AiItemState.DONE && it.message.role == "assistant" } }
            assertTrue(session.clearHistory())
            assertTrue(session.messages.value.isEmpty())
            assertTrue(synchronized(server) { server.history["s2"] }.isNullOrEmpty())
        }
    }

    @Test
    fun `an error event fails the question`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val session = app.get<ChatAiSession>()
            session.sendMessage("???")
            // Only the user's question is kept, shown as failed on screen and stored in the server
            // history.
            val failed = eventually { session.messages.value.singleOrNull()?.takeIf { it.state == AiItemState.FAILED } }
            assertEquals("???", failed.message.text)
            assertEquals(listOf("user"), synchronized(app.server.state.ai()) { app.server.state.ai().history.getValue("s1").map { it.role } })
        }
    }
}
