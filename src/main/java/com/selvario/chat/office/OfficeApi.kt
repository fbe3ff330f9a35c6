package com.selvario.chat.office

import api.ApiResult
import com.selvario.chat.ChatContacts

/**
 * The calls behind the worker Office inbox ("the cockpit"). Each call returns
 * an [ApiResult].
 */
interface OfficeApi {
    /** The worker's Office home. */
    suspend fun getHome(): ApiResult<OfficeHome>

    /** The Office counts. */
    suspend fun getCounts(): ApiResult<OfficeCounts>

    /** One page of the Office list; [filter] and [cursor] are optional. */
    suspend fun list(
        accountId: String,
        filter: String? = null,
        cursor: String? = null,
    ): ApiResult<OfficeListPage>

    /**
     * Syncs the list from [token].
     */
    suspend fun sync(token: String): ApiResult<OfficeSync>

    /** The team, for the reassign control. */
    suspend fun getTeam(): ApiResult<OfficeTeam>

    /** Sets this worker's own pause state. */
    suspend fun pause(value: Boolean): ApiResult<OfficePaused>

    /** Reassigns [id] to [target]. */
    suspend fun assign(
        id: String,
        target: String,
    ): ApiResult<OfficeAssigned>

    /** Writes the cockpit fields carried by [lead] onto conversation [id]. */
    suspend fun updateLead(
        id: String,
        lead: LeadChange,
    ): ApiResult<OfficeLeadResult>

    /** The notes on conversation [id]. */
    suspend fun getNotes(id: String): ApiResult<OfficeNotes>

    /**
     * One note, [noteId], on conversation [id].
     */
    suspend fun getNote(
        id: String,
        noteId: String,
    ): ApiResult<OfficeNote>

    /**
     * Removes note [noteId].
     */
    suspend fun remove(noteId: String): ApiResult<OfficeRemoved>

    /** The available tags. */
    suspend fun getTags(): ApiResult<OfficeTags>

    /**
     * One tag, [tagId], as it applies to [id].
     */
    suspend fun getTag(
        id: String,
        tagId: String,
    ): ApiResult<OfficeTag>

    /** Adds or removes the tag [tagId] on [id]. */
    suspend fun updateTags(
        id: String,
        tagId: String,
        enabled: Boolean,
    ): ApiResult<OfficeTagIds>

    /** The quick replies on offer. */
    suspend fun getQuickReplies(): ApiResult<OfficeQuickReplies>

    /** The contacts matching [query]. */
    suspend fun getContacts(query: String): ApiResult<ChatContacts>

    /**
     * Sets this worker's quiet state. [until] is a non-null String, so every call has to pass one,
     * even when [enabled] is false.
     */
    suspend fun setQuiet(
        enabled: Boolean,
        until: String,
    ): ApiResult<OfficeQuiet>

    /** The lead card of conversation [id]. */
    suspend fun getCard(id: String): ApiResult<WaCard>

    /** Routes a WhatsApp conversation to [target]. */
    suspend fun route(
        id: String,
        target: String,
    ): ApiResult<WaRouteResult>

    /** One page of older WhatsApp messages, before [before] when given. */
    suspend fun getEarlierPage(
        id: String,
        conversationId: String,
        before: Long?,
    ): ApiResult<WaEarlierPage>

    /** The WhatsApp templates. */
    suspend fun getTemplates(): ApiResult<WaTemplates>

    /** Sends template [templateId] with [values]. */
    suspend fun send(
        id: String,
        templateId: String,
        values: WaValues,
    ): ApiResult<WaSent>

    /**
     * Links [id] to the student [target]. It returns the same [WaLinked] shape as
     * [getLinkedStatus], so callers can read both results the same way.
     */
    suspend fun link(
        id: String,
        target: String,
    ): ApiResult<WaLinked>

    /**
     * The link state of [id] on its own, with no target given.
     */
    suspend fun getLinkedStatus(id: String): ApiResult<WaLinked>
}
