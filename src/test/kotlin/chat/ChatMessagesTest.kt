/*
 * Exercises the message API and store against the stub chat server, with two users in a direct
 * chat plus the shared course group. The first test covers paging by sequence number, replies and
 * mentions, a file upload and download, polls, a group quiz, cards, edit, delete, forward, message
 * info and read receipts. The second covers what the server refuses. A view-once photo opens only
 * once. A video over the upload limit fails and is not stored. One user can't edit another's
 * message.
 */
package chat

import api.ApiResult
import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatFileStore
import com.selvario.chat.ChatMention
import com.selvario.chat.ChatStore
import com.selvario.chat.SendCard
import com.selvario.chat.SendCardItem
import com.selvario.chat.SendPoll
import com.selvario.chat.SendStatus
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.chat
import testsupport.TestApp

class ChatMessagesTest {
    @Test
    fun `pages, the kinds of message, edit, delete, forward, info and receipts`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val api = app.get<ChatApiClient>()
            val store = app.get<ChatStore>()
            val bob = app.otherUser("s2")
            val chatId = api.startDirect("s2").ok().id
            store.refreshChatList()

            // send returns an item whose message carries the server-assigned seq used below for
            // replies and paging.
            val one = store.send(chatId, "one").message
            val two = store.send(chatId, "two @Bikash", replyToSeq = one.seq, mentions = listOf(ChatMention("s2", "Bikash Student"))).message
            assertEquals(one.seq, two.replyTo?.seq)
            assertEquals(listOf("s2"), two.mentions.map { it.userId })
            // beforeSeq and afterSeq leave out the given seq: before two only one remains, and
            // after one only two remains.
            assertEquals(listOf("one"), api.getMessages(chatId, beforeSeq = two.seq).ok().messages.map { it.text })
            assertEquals(listOf("two @Bikash"), api.getMessages(chatId, afterSeq = one.seq).ok().messages.map { it.text })

            // 200 000 bytes cycling through every byte value, so a truncated or reordered download
            // would compare unequal.
            val bytes = ByteArray(200_000) { it.toByte() }
            val file = store.sendMedia(chatId, "notes.pdf", "application/pdf", bytes)
            assertEquals(SendStatus.SENT, file.status)
            // Upload progress for the item's key ends at 1 once it is fully sent.
            assertEquals(1f, store.uploadProgress.value[file.key()])
            assertTrue(store.downloadMedia(file, "dl-notes.pdf"))
            assertContentEquals(bytes, ChatFileStore().readBytes("dl-notes.pdf"))

            val poll = store.send(chatId, "Lunch?", type = "poll", poll = SendPoll(listOf("yes", "no"))).message
            // s2 votes for option 0, then s1 votes for option 1, so each option has one vote; the
            // counts come back in option order.
            bob.castVote(chatId, poll.seq, listOf(0)).ok()
            assertEquals(listOf(1, 1), api.castVote(chatId, poll.seq, listOf(1)).ok().counts)
            assertEquals(listOf("s2"), api.getVotes(chatId, poll.seq).ok().options[0].voters.map { it.userId })

            // The course group's quiz message is answered with option 1 and counted as one answer;
            // the day's board then shows one right answer for s1.
            val quiz = api.getMessages("g-c1").ok().messages.first { it.quiz != null }
            assertEquals(1, api.castVote("g-c1", quiz.seq, listOf(1)).ok().quiz?.answered)
            val board = api.getQuizBoard("g-c1", quiz.quiz!!.day!!).ok()
            assertEquals(1, board.me?.right)

            val card = store.send(chatId, "Try this", card = SendCard(listOf(SendCardItem("course", "c2")))).message
            assertEquals("c2", card.card?.items?.single()?.id)

            // The edit returns the message with editedAt set, and the forward below copies the
            // edited text.
            assertNotNull(store.edit(chatId, one.seq, "one (edited)").ok().editedAt)
            assertTrue(store.delete(chatId, two.seq).ok().deleted)
            // Forwarding gives one result per target chat, and the stored copy in the group is
            // marked forwarded.
            assertTrue(api.forwardMessage(chatId, one.seq, listOf("g-c1"), null).ok().results.single().ok)
            assertTrue(app.server.state.chat().convs.getValue("g-c1").messages.any { it.forwarded && it.text == "one (edited)" })

            // s2 reads up to the card, the newest message in the chat, so its info counts one
            // reader and the receipts map s2 to read.
            bob.markAsRead(chatId, card.seq).ok()
            assertEquals(1, api.getMessageInfo(chatId, card.seq).ok().readCount)
            assertEquals(mapOf("s2" to true), api.getReadReceipts(chatId, card.seq).ok())
        }
    }

    @Test
    fun `view-once opens once, a too-large upload is refused, another user's message can't be edited`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val api = app.get<ChatApiClient>()
            val store = app.get<ChatStore>()
            val bob = app.otherUser("s2")
            val chatId = api.startDirect("s2").ok().id

            // A view-once photo shows the recipient no media URL until it is opened.
            val once = store.sendMedia(chatId, "photo.jpg", "image/jpeg", ByteArray(1000) { 7 }, viewOnce = true).message
            assertNull(bob.getMessage(chatId, once.seq).ok().media?.url)
            assertTrue(bob.openOnce(chatId, once.seq).ok().url.contains("/uploads/"))
            // A second open is refused with status 410.
            assertEquals(410, (bob.openOnce(chatId, once.seq) as ApiResult.Failure).status)

            // 21 MiB is over the upload limit, so the send ends FAILED and no video message is
            // stored.
            val big = store.sendMedia(chatId, "film.mp4", "video/mp4", ByteArray(21 * 1024 * 1024))
            assertEquals(SendStatus.FAILED, big.status)
            assertTrue(app.server.state.chat().convs.getValue(chatId).messages.none { it.type == "video" })

            val mine = store.send(chatId, "mine").message
            // s2's edit of s1's message gets 403, and the stored text is unchanged.
            assertEquals(403, (bob.editMessage(chatId, mine.seq, "changed", null) as ApiResult.Failure).status)
            assertEquals("mine", app.server.state.chat().convs.getValue(chatId).messages.last().text)
        }
    }
}
