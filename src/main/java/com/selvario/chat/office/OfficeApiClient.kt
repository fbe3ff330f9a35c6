/*
 * Turns each OfficeApi operation into one HTTP request relative to baseUrl, and every request goes
 * through the private call helper so all endpoints share one envelope decoding and result type.
 * Conversation endpoints build their paths from conversationPath, while account-wide ones (home,
 * counts, team, tags, quick replies, templates) use fixed paths. Request bodies are small body
 * objects, except for lead updates, whose JSON is built by hand. The client keeps no state between
 * requests, so its methods can be called in any order.
 */
package com.selvario.chat.office

import api.ApiResult
import com.selvario.chat.ChatContacts
import com.selvario.chat.envelopeCall
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * [OfficeApi] over HTTP: every call goes to `v1/app/chat/office/...` on the authenticated
 * [httpClient] and decodes the chat envelope. A 2xx with data is a success; anything else is a
 * failure with the server's code, message and status, and an exception is
 * `Failure("network", "No connection")`.
 */
class OfficeApiClient(
    private val httpClient: HttpClient,
    private val baseUrl: String = "v1/app/chat/office/",
) : OfficeApi {

    /**
     * T is reified, so each override's declared return type picks the decoded type. baseUrl and
     * path are joined as plain strings, so baseUrl needs its trailing slash: "home" becomes
     * "v1/app/chat/office/home".
     */
    private suspend inline fun <reified T> call(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        query: Map<String, Any?> = emptyMap(),
    ): ApiResult<T> = httpClient.envelopeCall(method, baseUrl + path, body, query)

    /**
     * The id is inserted as given, so id "42" yields "conversations/42", and sub-resources append
     * to that.
     */
    private fun conversationPath(id: String) = "conversations/$id"

    override suspend fun getHome(): ApiResult<OfficeHome> = call(HttpMethod.Get, "home")

    override suspend fun getCounts(): ApiResult<OfficeCounts> = call(HttpMethod.Get, "counts")

    /** [accountId] is the office account whose inbox is listed. */
    override suspend fun list(accountId: String, filter: String?, cursor: String?): ApiResult<OfficeListPage> =
        call(HttpMethod.Get, "list", query = mapOf("account" to accountId, "filter" to filter, "cursor" to cursor))

    /** [token] is the sync token of the last list, home or sync. */
    override suspend fun sync(token: String): ApiResult<OfficeSync> = call(HttpMethod.Get, "sync", query = mapOf("token" to token))

    override suspend fun getTeam(): ApiResult<OfficeTeam> = call(HttpMethod.Get, "team")

    /**
     * The flag travels in the PausedBody request body, not in the query.
     */
    override suspend fun pause(value: Boolean): ApiResult<OfficePaused> = call(HttpMethod.Put, "pause", PausedBody(value))

    override suspend fun assign(id: String, target: String): ApiResult<OfficeAssigned> =
        call(HttpMethod.Put, "${conversationPath(id)}/assign", AssignBody(target))

    /**
     * The lead body comes from the local toJson builder, not from a serializer.
     */
    override suspend fun updateLead(id: String, lead: LeadChange): ApiResult<OfficeLeadResult> =
        call(HttpMethod.Put, "${conversationPath(id)}/lead", lead.toJson())

    /** [LeadChange] is not serializable: only the fields it carries are written. */
    private fun LeadChange.toJson(): JsonObject = buildJsonObject {
        // Every null field is left out entirely, so the server sees only what changes. A change
        // with just stage set sends {"stage": ...}.
        stage?.let { put("stage", it) }
        lostReason?.let { put("lostReason", it) }
        followUpAt?.let { put("followUpAt", it) }
        // The key is written only when true; false sends nothing, which is the same as not asking
        // to clear.
        if (clearFollowUp) put("clearFollowUp", true)
        followUpNote?.let { put("followUpNote", it) }
        // A null list omits the key, while an empty list still writes an empty array. Each (kind,
        // id) pair becomes an object with those two keys.
        interestedIn?.let { items ->
            putJsonArray("interestedIn") { items.forEach { (kind, id) -> addJsonObject { put("kind", kind); put("id", id) } } }
        }
    }

    override suspend fun getNotes(id: String): ApiResult<OfficeNotes> = call(HttpMethod.Get, "${conversationPath(id)}/notes")

    override suspend fun getNote(id: String, noteId: String): ApiResult<OfficeNote> = call(HttpMethod.Get, "${conversationPath(id)}/notes/$noteId")

    /**
     * A note is removed by its own id alone, whereas getNote also needs the conversation id.
     */
    override suspend fun remove(noteId: String): ApiResult<OfficeRemoved> = call(HttpMethod.Delete, "notes/$noteId")

    override suspend fun getTags(): ApiResult<OfficeTags> = call(HttpMethod.Get, "tags")

    override suspend fun getTag(id: String, tagId: String): ApiResult<OfficeTag> = call(HttpMethod.Get, "${conversationPath(id)}/tags/$tagId")

    /**
     * The same tag path is used either way: true sends PUT and false sends DELETE, with no body.
     */
    override suspend fun updateTags(id: String, tagId: String, enabled: Boolean): ApiResult<OfficeTagIds> =
        call(if (enabled) HttpMethod.Put else HttpMethod.Delete, "${conversationPath(id)}/tags/$tagId")

    override suspend fun getQuickReplies(): ApiResult<OfficeQuickReplies> = call(HttpMethod.Get, "quick-replies")

    override suspend fun getContacts(query: String): ApiResult<ChatContacts> = call(HttpMethod.Get, "contacts", query = mapOf("q" to query))

    override suspend fun setQuiet(enabled: Boolean, until: String): ApiResult<OfficeQuiet> =
        call(HttpMethod.Put, "quiet", QuietBody(enabled, until))

    override suspend fun getCard(id: String): ApiResult<WaCard> = call(HttpMethod.Get, "${conversationPath(id)}/wa")

    override suspend fun route(id: String, target: String): ApiResult<WaRouteResult> =
        call(HttpMethod.Put, "${conversationPath(id)}/wa/route", WaModeBody(target))

    /**
     * Two ids go into the path, and before is passed in the query map even when it is null.
     */
    override suspend fun getEarlierPage(id: String, conversationId: String, before: Long?): ApiResult<WaEarlierPage> =
        call(HttpMethod.Get, "${conversationPath(id)}/wa/earlier/$conversationId", query = mapOf("before" to before))

    override suspend fun getTemplates(): ApiResult<WaTemplates> = call(HttpMethod.Get, "wa/templates")

    override suspend fun send(id: String, templateId: String, values: WaValues): ApiResult<WaSent> =
        call(HttpMethod.Post, "${conversationPath(id)}/wa/template", WaTemplateBody(templateId, values))

    /** Links [id] to the student [target]. */
    override suspend fun link(id: String, target: String): ApiResult<WaLinked> =
        call(HttpMethod.Put, "${conversationPath(id)}/wa/link", WaLinkBody(target))

    /**
     * This reads the same wa/link path that link writes with PUT.
     */
    override suspend fun getLinkedStatus(id: String): ApiResult<WaLinked> = call(HttpMethod.Get, "${conversationPath(id)}/wa/link")
}
