package com.selvario.chat.ai

import api.ApiResult

/**
 * Every call suspends and returns an ApiResult; streamed frames reach the caller through the
 * onEvent callback, not the return value.
 */
interface AiRepository {
    suspend fun getInfo(): ApiResult<AiInfo>

    /** A page of messages; without [beforeId] the default page is requested. */
    suspend fun messages(beforeId: String? = null): ApiResult<AiPage>

    /** Streams an answer to [question], passing each [AiStreamEvent] to [onEvent]. */
    suspend fun streamAnswer(
        userpk: String,
        question: String,
        onEvent: (AiStreamEvent) -> Unit,
    ): ApiResult<Unit>

    /** Sets the rating of a message. Returns the flag map. */
    suspend fun updateFeedback(messageId: String, feedbackType: String?): ApiResult<Map<String, Boolean>>

    /** Feedback flags keyed by message id. */
    suspend fun getFlags(): ApiResult<Map<String, Boolean>>
}
