package com.selvario.chat.office

import com.selvario.chat.ChatApi
import com.selvario.chat.ChatContacts
import com.selvario.chat.ChatGuests
import com.selvario.chat.ChatListPage
import api.ApiResult

// Forwards every call to the given chat API, except the conversation list, guests and contact search.
// The conversation list comes from the office "all" list; each page that comes back is handed to the
// listener together with the query before it is returned as a chat list page.
internal class OfficeInboxChatApi(
    private val api: ChatApi,
    private val officeApi: OfficeApi,
    private val accountId: () -> String,
    private val listener: suspend (query: String?, page: OfficeListPage) -> Unit,
) : ChatApi by api {
    override suspend fun getConversations(query: String?, archived: Boolean): ApiResult<ChatListPage> {
        // there are no archived conversations here
        if (archived) return ApiResult.Success(ChatListPage())
        return when (val r = officeApi.list(accountId = accountId(), filter = "all", cursor = query)) {
            is ApiResult.Success -> {
                // The listener is awaited before the page is returned, so if it throws, no page is
                // returned.
                listener(query,r.value)
                ApiResult.Success(ChatListPage(r.value.conversations, r.value.nextCursor))
            }
            is ApiResult.Failure -> ApiResult.Failure(r.code, r.message, r.status)
        }
    }
    override suspend fun getGuests(): ApiResult.Success<ChatGuests> {
        return ApiResult.Success(ChatGuests())
    }

    override suspend fun getContacts(query: String): ApiResult<ChatContacts> {
        // A trimmed query shorter than two characters returns empty contacts without
        // calling the officeApi. Longer queries are passed on untrimmed, so "  ab " is sent with
        // its spaces.
        return if (query.trim().length < 2) ApiResult.Success(ChatContacts()) else officeApi.getContacts(query)
    }
}
