/*
 * Declares suspending accounts operations that each return their outcome wrapped in ApiResult,
 * with claims and approvals listed by page number and fetched by id.
 */
package com.selvario.accounts

import api.ApiResult

/** Accounts data operations. */
interface AccountsApi {
    suspend fun fetchStatus(): ApiResult<AccStatus>
    suspend fun fetchHeads(): ApiResult<AccHeads>
    suspend fun fetchClaimPage(page: Int): ApiResult<AccClaimPage>
    suspend fun fetchClaim(id: String): ApiResult<AccClaim>
    /**
     * photo is nullable, so a draft can be submitted without image bytes.
     */
    suspend fun submitClaim(draft: AccDraft, photo: ByteArray?): ApiResult<AccAdded>
    suspend fun fetchApprovalPage(page: Int): ApiResult<AccClaimPage>
    suspend fun fetchApproval(id: String): ApiResult<AccClaim>
    suspend fun actOnApproval(id: String, approve: Boolean, comment: String): ApiResult<AccClaim>
    suspend fun fetchBillLink(id: String, index: Int): ApiResult<AccBillLink>
}
