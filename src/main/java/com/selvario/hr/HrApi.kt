package com.selvario.hr

import api.ApiResult

/**
 * The HR contract this client uses. Every method returns a `suspend` [ApiResult].
 */
interface HrApi {
    /** HR status. */
    suspend fun fetchStatus(): ApiResult<HrStatus>

    /** The current user's HR profile. */
    suspend fun fetchMe(): ApiResult<HrMe>

    /** My team. */
    suspend fun fetchTeam(): ApiResult<HrTeam>

    /** Submit one change request. */
    suspend fun submitChange(change: HrChange): ApiResult<HrChangeAnswer>

    /** The current user's requests. */
    suspend fun fetchRequestPage(): ApiResult<HrRequestPage>

    /** Documents. */
    suspend fun fetchDocuments(): ApiResult<HrDocuments>

    /** A link to open one document. */
    suspend fun fetchDocLink(id: String): ApiResult<HrDocLink>

    /** Remove a document. */
    suspend fun removeDocument(id: String): ApiResult<HrRemoved>

    /** Requests pending on me. */
    suspend fun fetchPendingRequestPage(): ApiResult<HrRequestPage>

    /** Full detail of one request. */
    suspend fun fetchRequest(id: String): ApiResult<HrRequest>

    /** Approve or reject one pending request. */
    suspend fun decideRequest(
        id: String,
        approve: Boolean,
        comment: String,
    ): ApiResult<HrRequest>

    /** Cancel a request. */
    suspend fun cancelRequest(id: String): ApiResult<HrRequest>
}
