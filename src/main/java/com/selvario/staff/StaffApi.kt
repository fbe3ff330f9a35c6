/*
 * Declares staff operations as suspending calls, each returning an ApiResult that wraps a typed
 * model, a list or Unit. Reads over a time window take a tzOffset along with their range.
 * Enrollment, proof attachment and payment approve or reject are the operations that send data.
 */
package com.selvario.staff

import api.ApiResult

interface StaffApi {
    suspend fun fetchMe(): ApiResult<StaffMe>

    suspend fun fetchHome(tzOffset: Int, refresh: Boolean): ApiResult<StaffHome>

    suspend fun fetchEarnings(from: String?, to: String?, tzOffset: Int): ApiResult<StaffEarnings>

    /**
     * Filters are off by default. The page size defaults to 20 and the cursor defaults to null.
     */
    suspend fun sales(
        from: String?,
        to: String?,
        tzOffset: Int,
        refundsOnly: Boolean = false,
        state: String? = null,
        limit: Int = 20,
        cursor: String? = null,
    ): ApiResult<StaffSales>

    suspend fun fetchSale(id: String): ApiResult<StaffSale>

    suspend fun fetchPayouts(cursor: String?): ApiResult<StaffPayouts>

    suspend fun fetchClasses(id: String, days: Int): ApiResult<StaffClasses>

    suspend fun fetchCalendar(month: String): ApiResult<StaffCalendar>

    suspend fun fetchStart(id: String): ApiResult<StaffStart>

    suspend fun fetchCourses(): ApiResult<StaffCourses>

    suspend fun fetchChecking(): ApiResult<StaffChecking>

    suspend fun queue(id: String, status: String? = null): ApiResult<List<StaffQueueRow>>

    suspend fun fetchPaper(id: String): ApiResult<StaffPaper>

    suspend fun fetchAdminHome(tzOffset: Int, refresh: Boolean): ApiResult<AdminHome>

    suspend fun fetchStudents(query: String): ApiResult<StaffStudents>

    suspend fun fetchProducts(productType: String, query: String?): ApiResult<StaffProducts>

    suspend fun enroll(request: EnrollRequest): ApiResult<EnrollAnswer>

    /**
     * The defaults match EnrollRequest's proofName and proofMime, so proofs sent either way get
     * the same name and type unless overridden.
     */
    suspend fun attachProof(
        id: String,
        proof: ByteArray,
        proofName: String = "proof.jpg",
        proofMime: String = "image/jpeg",
    ): ApiResult<StaffProofUrl>

    /**
     * With no argument, this lists payments whose status is pending_review.
     */
    suspend fun payments(status: String = "pending_review"): ApiResult<List<StaffPayment>>

    suspend fun fetchPayment(id: String): ApiResult<StaffPayment>

    suspend fun approve(id: String, body: StaffApproveBody): ApiResult<Unit>

    suspend fun reject(id: String, reason: String): ApiResult<Unit>
}
