package com.selvario.chat.ai

import api.ApiResult

/**
 * Every call suspends and returns an ApiResult; streamed frames reach the caller through the
 * onEvent callback, not the return value.
 */
interface AiRepository {
    suspend fun getInfo(): ApiResult<AiInfo>

    /** A page of messages; without [before] the default page is requested. */
    suspend fun getMessages(before: String? = null): ApiResult<AiPage>

    /** Streams an answer to [text], passing each [AiStreamEvent] to [onEvent]. */
    suspend fun streamAnswer(
        clientId: String,
        text: String,
        onEvent: (AiStreamEvent) -> Unit,
    ): ApiResult<Unit>

    /** Sets the rating of a message. Returns the flag map. */
    suspend fun updateFeedback(messageId: String, feedbackType: String?): ApiResult<Map<String, Boolean>>

    /** Deletes the whole conversation on the server. Returns the flag map. */
    suspend fun deleteMessages(): ApiResult<Map<String, Boolean>>
}
