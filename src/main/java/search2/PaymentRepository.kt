/*
 * Every request method builds its call through the private call helper, which hands it the main
 * client and sorts the reply. A 2xx reply decodes the whole body as the reified type, another
 * status reads the server's error code and message through the error mapper, and other exceptions
 * map through fromException. The product order calls share one JSON body, built by product and
 * sent by the json extension. downloadFile alone uses the second client and reports failure as
 * null.
 */
package search2

import api.ApiResult
import com.selvario.models.ApplePaymentInitiateWrapper
import com.selvario.models.ESewaPaymentInitiateWrapper
import com.selvario.models.PaymentGatewaysResponse
import com.selvario.models.PaymentProductBody
import com.selvario.models.PaymentStatusResponse
import com.selvario.models.ProductType
import com.selvario.models.RazorpayInitiateResponseWrapper
import dispatch.AppDispatchers
import errors.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/**
 * The purchase calls of `v1/app/payments/...`: gateways and price, manual payments with their
 * proof, free enrolment and the eSewa, Apple and Razorpay purchase orders. Each call runs on the
 * IO dispatcher and returns an ApiResult instead of throwing; the whole reply body is the value.
 * [downloadClient] fetches files by absolute URL.
 */
class PaymentRepository(
    private val client: HttpClient,
    private val downloadClient: HttpClient,
    private val errorMapper: ErrorMapper,
) {
    /**
     * Inline and reified so that body<T>() knows the response type at each call site; crossinline
     * because the block is invoked inside the withContext lambda.
     */
    private suspend inline fun <reified T> call(crossinline block: suspend (HttpClient) -> HttpResponse): ApiResult<T?> =
        withContext(AppDispatchers.io()) {
            try {
                // The block only ever receives client, so every call built here goes through the
                // main client.
                val response = block(client)
                if (!response.status.isSuccess()) {
                    val error = errorMapper.fromBody(response.bodyAsText())
                    ApiResult.Failure(error.code, error.message, response.status.value)
                } else {
                    ApiResult.Success(response.body<T>())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (exception: Exception) {
                val error = errorMapper.fromException(exception)
                ApiResult.Failure(error.code, error.message)
            }
        }

    /**
     * The body carries ProductType's value string, not the enum constant.
     */
    private fun product(id: String, slug: String, type: ProductType) = PaymentProductBody(id, slug, type.value)

    suspend fun getPaymentGateways(courseId: String, slug: String): ApiResult<PaymentGatewaysResponse?> =
        call {
            it.get("v1/app/payments/gateways") {
                // The course id travels as productId, the same name the status call uses.
                parameter("productId", courseId)
                parameter("slug", slug)
            }
        }

    suspend fun getManualPaymentStatus(id: String, type: ProductType): ApiResult<PaymentStatusResponse?> =
        call {
            it.get("v1/app/payments/manual/status") {
                parameter("productId", id)
                parameter("productType", type.value)
            }
        }

    /** Sent as multipart: the product, the transaction and sender, and the proof image as a file. */
    suspend fun submitManualPayment(
        id: String,
        slug: String,
        type: ProductType,
        transactionId: String,
        senderName: String?,
        senderPhone: String?,
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
    ): ApiResult<PaymentStatusResponse?> =
        call {
            it.submitFormWithBinaryData("v1/app/payments/manual", formData {
                append("productId", id)
                append("slug", slug)
                append("productType", type.value)
                append("transactionId", transactionId)
                // The optional sender fields are appended only when non-null, so the form leaves
                // them out rather than sending empty values.
                senderName?.let { v -> append("senderName", v) }
                senderPhone?.let { v -> append("senderPhone", v) }
                append("proof", bytes, Headers.build {
                    // ContentType.parse throws on a malformed mimeType; since this runs inside
                    // call's try, that ends as a Failure from fromException instead of escaping.
                    append(HttpHeaders.ContentType, ContentType.parse(mimeType).toString())
                    append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                })
            })
        }

    /** The bytes at [url], or null when the download fails. */
    suspend fun downloadFile(url: String): ByteArray? = withContext(AppDispatchers.io()) {
        try {
            // Any non-2xx status, or any exception other than cancellation, gives null, so callers
            // can't tell a 404 from a lost connection.
            val response = downloadClient.get(url)
            if (response.status.isSuccess()) response.readRawBytes() else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * enroll and the three gateway initiate calls post the same product body and differ only in
     * path and decoded type.
     */
    suspend fun enroll(id: String, slug: String, type: ProductType): ApiResult<PaymentStatusResponse?> =
        call { it.post("v1/app/payments/enroll") { json(product(id, slug, type)) } }

    suspend fun initiateESewaPayment(id: String, slug: String, type: ProductType): ApiResult<ESewaPaymentInitiateWrapper?> =
        call { it.post("v1/app/payments/esewa/initiate") { json(product(id, slug, type)) } }

    suspend fun initiateApplePayment(id: String, slug: String, type: ProductType): ApiResult<ApplePaymentInitiateWrapper?> =
        call { it.post("v1/app/payments/apple/initiate") { json(product(id, slug, type)) } }

    suspend fun initiateRazorpayPayment(id: String, slug: String, type: ProductType): ApiResult<RazorpayInitiateResponseWrapper?> =
        call { it.post("v1/app/payments/razorpay/initiate") { json(product(id, slug, type)) } }

    suspend fun getRazorpayPaymentStatus(orderId: String): ApiResult<PaymentStatusResponse?> =
        call { it.get("v1/app/payments/orders/$orderId/status") }

    /**
     * Sets the JSON content type so the object passed to setBody is serialized as JSON by the
     * client's content negotiation.
     */
    private fun io.ktor.client.request.HttpRequestBuilder.json(body: PaymentProductBody) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }
}
