/*
 * Implements the staff API as Ktor requests that each end in call. Every method builds its GET or
 * multipart POST in a lambda and passes it to call, together with the serializer of the expected
 * data. call runs the lambda on the IO dispatcher, decodes the body through StaffEnvelope and
 * returns an ApiResult. Ktor's parameter leaves null values off the URL, so optional filters and
 * cursors appear only when set.
 */
package com.selvario.staff

import api.ApiResult
import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The [StaffApi] over the app's authenticated client: every call reads the `{success, data, code,
 * message}` envelope of `v1/app/staff/...`. A 2xx with data is a Success; anything else is a
 * Failure carrying the server's code and message and the HTTP status.
 */
class StaffRepository(
    val httpClient: HttpClient,
) : StaffApi {
    /** Unknown response fields are skipped, so extra server fields never turn a reply into a failure. */
    val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

    /**
     * Network errors, unreadable bodies and non-2xx replies all end as ApiResult.Failure, so
     * callers see no exception other than cancellation. Example: a 404 with body
     * {"code":"not_found","message":"Gone"} gives Failure("not_found", "Gone", 404).
     */
    private suspend fun <T> call(serializer: KSerializer<T>, block: suspend (HttpClient) -> HttpResponse): ApiResult<T> =
        withContext(AppDispatchers.io()) {
            try {
                val r = block(httpClient)
                // A body that cannot be read or parsed falls through to the error result below.
                val parsed = try {
                    // StaffEnvelope is generic, so its serializer is built from the caller's data
                    // serializer; one envelope decodes objects and lists alike.
                    json.decodeFromString(StaffEnvelope.serializer(serializer), r.bodyAsText())
                } catch (_: Throwable) {
                    null
                }
                val data = parsed?.data
                // Both conditions are needed: a 2xx whose data is null still fails. For example,
                // status 200 with {"success":false,"code":"x"} gives Failure("x", "Something went
                // wrong", 200).
                if (r.status.isSuccess() && data != null) {
                    ApiResult.Success(data)
                } else ApiResult.Failure(
                    parsed?.code ?: "error",
                    parsed?.message ?: "Something went wrong",
                    r.status.value,
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates; catching it below would report a
                // cancelled call as a network failure.
                throw e
            } catch (_: Exception) {
                // Any other exception, such as a refused connection or a timeout, becomes this
                // failure with no HTTP status.
                ApiResult.Failure("network", "No connection")
            }
        }

    /**
     * Builds the headers for one file part: its content type and the file name the server
     * receives.
     */
    private fun proofHeaders(name: String, mime: String) = Headers.build {
        // Parsing the mime and printing it again gives it Ktor's formatted form. Text that cannot
        // be parsed throws inside the request block and ends up as call's network failure.
        append(HttpHeaders.ContentType, ContentType.parse(mime).toString())
        append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
    }

    override suspend fun fetchMe(): ApiResult<StaffMe> =
        call(StaffMe.serializer()) { it.get("v1/app/staff/me") }

    override suspend fun fetchHome(tzOffset: Int, refresh: Boolean): ApiResult<StaffHome> =
        call(StaffHome.serializer()) {
            it.get("v1/app/staff/home") { parameter("tzOffset", tzOffset); parameter("refresh", refresh) }
        }

    override suspend fun fetchEarnings(from: String?, to: String?, tzOffset: Int): ApiResult<StaffEarnings> =
        call(StaffEarnings.serializer()) {
            // from and to are dropped when null; tzOffset is always sent.
            it.get("v1/app/staff/earnings") { parameter("from", from); parameter("to", to); parameter("tzOffset", tzOffset) }
        }

    override suspend fun sales(
        from: String?,
        to: String?,
        tzOffset: Int,
        refundsOnly: Boolean,
        state: String?,
        limit: Int,
        cursor: String?,
    ): ApiResult<StaffSales> = call(StaffSales.serializer()) {
        // All seven filters go on one GET: null from, to, state or cursor are dropped, while
        // tzOffset, refundsOnly and limit are always present.
        it.get("v1/app/staff/sales") {
            parameter("from", from); parameter("to", to); parameter("tzOffset", tzOffset)
            parameter("refundsOnly", refundsOnly); parameter("state", state)
            parameter("limit", limit); parameter("cursor", cursor)
        }
    }

    override suspend fun fetchSale(id: String): ApiResult<StaffSale> =
        call(StaffSale.serializer()) { it.get("v1/app/staff/sales/$id") }

    /**
     * A null cursor adds no cursor parameter to the URL.
     */
    override suspend fun fetchPayouts(cursor: String?): ApiResult<StaffPayouts> =
        call(StaffPayouts.serializer()) { it.get("v1/app/staff/payouts") { parameter("cursor", cursor) } }

    override suspend fun fetchClasses(id: String, days: Int): ApiResult<StaffClasses> =
        call(StaffClasses.serializer()) { it.get("v1/app/staff/courses/$id/classes") { parameter("days", days) } }

    override suspend fun fetchCalendar(month: String): ApiResult<StaffCalendar> =
        call(StaffCalendar.serializer()) { it.get("v1/app/staff/calendar") { parameter("month", month) } }

    override suspend fun fetchStart(id: String): ApiResult<StaffStart> =
        call(StaffStart.serializer()) { it.get("v1/app/staff/classes/$id/start") }

    override suspend fun fetchCourses(): ApiResult<StaffCourses> =
        call(StaffCourses.serializer()) { it.get("v1/app/staff/courses") }

    override suspend fun fetchChecking(): ApiResult<StaffChecking> =
        call(StaffChecking.serializer()) { it.get("v1/app/staff/checking") }

    /**
     * This data is a bare JSON array, so a list serializer is passed to call instead of an object
     * serializer.
     */
    override suspend fun queue(id: String, status: String?): ApiResult<List<StaffQueueRow>> =
        call(ListSerializer(StaffQueueRow.serializer())) {
            it.get("v1/app/staff/checking/tests/$id/queue") { parameter("status", status) }
        }

    override suspend fun fetchPaper(id: String): ApiResult<StaffPaper> =
        call(StaffPaper.serializer()) { it.get("v1/app/staff/checking/papers/$id") }

    override suspend fun fetchAdminHome(tzOffset: Int, refresh: Boolean): ApiResult<AdminHome> =
        call(AdminHome.serializer()) {
            it.get("v1/app/staff/admin/home") { parameter("tzOffset", tzOffset); parameter("refresh", refresh) }
        }

    override suspend fun fetchStudents(query: String): ApiResult<StaffStudents> =
        call(StaffStudents.serializer()) { it.get("v1/app/staff/admin/students") { parameter("q", query) } }

    override suspend fun fetchProducts(productType: String, query: String?): ApiResult<StaffProducts> =
        call(StaffProducts.serializer()) {
            it.get("v1/app/staff/admin/products") { parameter("type", productType); parameter("q", query) }
        }

    /** Sent as multipart: the form fields plus the proof file when there is one. */
    override suspend fun enroll(request: EnrollRequest): ApiResult<EnrollAnswer> =
        call(EnrollAnswer.serializer()) {
            it.submitFormWithBinaryData("v1/app/staff/admin/enrollments", formData {
                // These four fields and method are always appended. The optional ones below are
                // added only when non-null, so the server sees them as absent rather than empty.
                append("productType", request.productType)
                append("studentId", request.studentId)
                append("productId", request.productId)
                append("pricingPlanId", request.pricingPlanId)
                request.paidNow?.let { v -> append("paidNow", v.toString()) }
                request.balance?.let { v -> append("balance", v.toString()) }
                // giveAccessNow is always sent, as true or false.
                append("giveAccessNow", request.giveAccessNow.toString())
                request.dueDate?.let { v -> append("dueDate", v) }
                append("method", request.method)
                request.transactionId?.let { v -> append("transactionId", v) }
                request.note?.let { v -> append("note", v) }
                // The proof part is added only when bytes exist; its file name and mime then come
                // from the request.
                request.proof?.let { bytes -> append("proof", bytes, proofHeaders(request.proofName, request.proofMime)) }
            })
        }

    override suspend fun attachProof(id: String, proof: ByteArray, proofName: String, proofMime: String): ApiResult<StaffProofUrl> =
        call(StaffProofUrl.serializer()) {
            it.submitFormWithBinaryData("v1/app/staff/admin/enrollments/$id/proof", formData {
                // The file is the only part; the enrollment is chosen by the id in the path.
                append("proof", proof, proofHeaders(proofName, proofMime))
            })
        }

    override suspend fun payments(status: String): ApiResult<List<StaffPayment>> =
        call(ListSerializer(StaffPayment.serializer())) {
            it.get("v1/app/staff/admin/manual-payments") { parameter("status", status) }
        }

    override suspend fun fetchPayment(id: String): ApiResult<StaffPayment> =
        call(StaffPayment.serializer()) { it.get("v1/app/staff/admin/manual-payments/$id") }

    /**
     * approve and reject go through runSafely with the manual-payment request helpers instead of
     * call, still on the IO dispatcher.
     */
    override suspend fun approve(id: String, body: StaffApproveBody): ApiResult<Unit> =
        withContext(AppDispatchers.io()) { runSafely(this@StaffRepository) { approveManualPaymentRequest(it, id, body) } }

    override suspend fun reject(id: String, reason: String): ApiResult<Unit> =
        withContext(AppDispatchers.io()) { runSafely(this@StaffRepository) { rejectManualPaymentRequest(it, id, reason) } }
}
