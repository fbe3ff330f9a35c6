/*
 * Stand-in for the school API server's payment routes (`v1/app/payments/...`) and for the payment
 * gateways behind them (eSewa, Razorpay, Apple), which can't be had here. Gateways and prices are
 * computed from the courses and from the packages of the course detail pages ([ScreensStore.packages]);
 * a free product enrols at once. A gateway purchase order is recorded and stays unpaid: this
 * stand-in takes no money, so a Razorpay order never completes and an eSewa or Apple initiation
 * never gets a paid result. A manual payment goes into the staff store
 * ([StaffStore.submitManualPayment]), so staff review that same payment and an approval grants the
 * course (each course of a package) through [StubState.enrol]; the proof image is kept here.
 */
package stubs

import com.selvario.models.ApplePaymentInitiateResponse
import com.selvario.models.ApplePaymentInitiateWrapper
import com.selvario.models.ESewaPaymentInitiateResponse
import com.selvario.models.ESewaPaymentInitiateWrapper
import com.selvario.models.ManualPaymentChannel
import com.selvario.models.PaymentGateway
import com.selvario.models.PaymentGatewaysResponse
import com.selvario.models.PaymentPrice
import com.selvario.models.PaymentPriceOffer
import com.selvario.models.PaymentProductBody
import com.selvario.models.PaymentStatus
import com.selvario.models.PaymentStatusResponse
import com.selvario.models.RazorpayInitiateResponse
import com.selvario.models.RazorpayInitiateResponseWrapper
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.readRemaining
import java.io.ByteArrayInputStream
import java.time.Instant
import java.util.WeakHashMap
import javax.imageio.ImageIO
import kotlinx.io.readByteArray
import kotlinx.serialization.KSerializer

/** The payment side of the server's state: products, gateway purchase orders and manual payment proofs. */
class PaymentStore(private val state: StubState) {
    class Product(val id: String, val type: String, val title: String, val slug: String, val price: Double, val courseIds: List<String>)
    /** A gateway purchase order. The gateways are stand-ins that take no money, so it stays "created". */
    class Order(val id: String, val userId: String, val productId: String, val gateway: String, val amount: Double) {
        val status = "created"
        /** How often the app asked for this order's status. */
        var checks = 0
    }
    class Proof(val userId: String, val bytes: ByteArray, val mime: String)

    /** Time-limited offers per product: percent off, hours it runs from the server's start, tags it is not for. */
    private val offers = mapOf("c2" to Triple(20.0, 48L, listOf("in")))
    val orders = mutableListOf<Order>()
    val proofs = mutableMapOf<String, Proof>()
    private var seq = 0

    fun product(id: String?): Product? = state.courses.firstOrNull { it.id == id }?.let { Product(it.id, "course", it.title, it.slug, it.price, listOf(it.id)) }
        ?: state.screensStore().packages.firstOrNull { it.id == id }?.let { Product(it.id, "package", it.title, it.id, it.price, it.courses) }

    fun price(p: Product): PaymentPrice {
        val (percent, hours, notFor) = offers[p.id] ?: return PaymentPrice("NPR", p.price, list = p.price)
        val endsAt = Instant.ofEpochMilli(state.startedAtMillis + hours * 3_600_000).toString()
        return PaymentPrice("NPR", p.price * (100 - percent) / 100, p.price, p.price, PaymentPriceOffer(percent, endsAt, notFor))
    }

    /** Products whose gateways are not set up yet: none is offered for them. */
    val noGateways = mutableSetOf<String>()

    fun gateways(p: Product): List<PaymentGateway> = if (p.id in noGateways) emptyList() else if (p.price <= 0.0) listOf(PaymentGateway(key = "free", label = "Free", enabled = true)) else listOf(
        PaymentGateway(key = "esewa", label = "eSewa", merchantId = "stub-merchant", secretKey = "stub-secret", enabled = true),
        PaymentGateway(key = "razorpay", label = "Card / UPI", publicKey = "stub-public", enabled = true),
        PaymentGateway(key = "apple", label = "Apple", enabled = true),
        PaymentGateway(key = "whatsapp", label = "WhatsApp", phoneNumber = "+9771000000", message = "I want to buy ${p.title}", enabled = true),
        PaymentGateway(key = "call", label = "Call us", phoneNumber = "+9771000000", enabled = true),
        PaymentGateway(key = "manual", label = "Pay by hand", instructions = "Pay ${price(p).amount} NPR, then send the receipt", enabled = true,
            channels = listOf(ManualPaymentChannel("esewa", "eSewa", "School", "9800000000"),
                ManualPaymentChannel("bank", "Bank transfer", "School", "0011223344"))),
    )

    @Synchronized fun order(userId: String, p: Product, gateway: String): Order =
        Order("po-${++seq}", userId, p.id, gateway, price(p).amount ?: p.price).also { orders += it }

    @Synchronized fun order(userId: String, id: String?): Order? = orders.firstOrNull { it.id == id && it.userId == userId }
}

private val paymentStores = WeakHashMap<StubState, PaymentStore>()

/** The payment store that belongs to this server state. */
fun StubState.paymentStore(): PaymentStore = synchronized(paymentStores) { paymentStores.getOrPut(this) { PaymentStore(this) } }

private fun ApplicationCall.base() = "http://${request.local.serverHost}:${request.local.serverPort}/"

/** Replies with the whole body as the client decodes it (these envelopes are the payment models themselves). */
private suspend fun <T> ApplicationCall.reply(serializer: KSerializer<T>, value: T) =
    respondJson(HttpStatusCode.OK, stubJson.encodeToJsonElement(serializer, value))

fun Route.paymentRoutes(state: StubState) {
    val store = state.paymentStore()
    val staff = state.staffStore()

    /** The product a JSON body names, or a 404 reply and null. */
    suspend fun ApplicationCall.product(): PaymentStore.Product? {
        val body = stubJson.decodeFromString(PaymentProductBody.serializer(), receiveText())
        return store.product(body.productId) ?: run { fail(HttpStatusCode.NotFound, "not_found", "Product not found"); null }
    }

    /** A paid product for a gateway purchase; a free one is refused (it is enrolled instead). */
    suspend fun ApplicationCall.paidProduct(): PaymentStore.Product? {
        val p = product() ?: return null
        if (p.price <= 0.0) { fail(HttpStatusCode.BadRequest, "free_product", "This course is free"); return null }
        return p
    }

    fun ApplicationCall.checkoutUrl(o: PaymentStore.Order) = "${base()}v1/app/payments/orders/${o.id}/checkout"

    route("app/payments") {
        get("gateways") {
            val p = store.product(call.request.queryParameters["productId"])
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "Product not found")
            call.reply(PaymentGatewaysResponse.serializer(), PaymentGatewaysResponse(null, store.gateways(p), store.price(p)))
        }
        post("enroll") {
            val p = call.product() ?: return@post
            if (p.price > 0.0) return@post call.fail(HttpStatusCode.PaymentRequired, "payment_required", "This course is not free")
            p.courseIds.forEach { state.enrol(call.user.id, it) }
            call.reply(PaymentStatusResponse.serializer(), PaymentStatusResponse(true, "Enrolled", PaymentStatus("enrolled")))
        }
        get("manual/status") {
            val view = staff.manualPaymentStatus(call.user.id, call.request.queryParameters["productId"] ?: "")
            call.reply(PaymentStatusResponse.serializer(),
                PaymentStatusResponse(true, null, view?.let { PaymentStatus(it.status, it.rejectionReason) }))
        }
        post("manual") {
            val fields = mutableMapOf<String, String>()
            var bytes: ByteArray? = null
            var mime: String? = null
            call.receiveMultipart().forEachPart { part ->
                when (part) {
                    is PartData.FormItem -> fields[part.name ?: ""] = part.value
                    is PartData.FileItem -> { bytes = part.provider().readRemaining().readByteArray(); mime = part.contentType?.toString() }
                    else -> {}
                }
                part.dispose()
            }
            val p = store.product(fields["productId"]) ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "Product not found")
            val txn = fields["transactionId"]?.takeIf { it.isNotBlank() }
                ?: return@post call.fail(HttpStatusCode.BadRequest, "no_transaction", "Enter the transaction id")
            val proof = bytes?.takeIf { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() != null }
                ?: return@post call.fail(HttpStatusCode.BadRequest, "invalid_proof", "The proof is not a readable image")
            val view = staff.submitManualPayment(call.user.id, p.id, txn)
            val url = "${call.base()}v1/app/payments/manual/${view.id}/proof"
            synchronized(staff) { staff.payments.first { it.view.id == view.id }.let { it.view = it.view.copy(signedProofUrl = url) } }
            synchronized(store) { store.proofs[view.id] = PaymentStore.Proof(call.user.id, proof, mime ?: "image/jpeg") }
            call.reply(PaymentStatusResponse.serializer(), PaymentStatusResponse(true, "Submitted", PaymentStatus(view.status)))
        }
        get("manual/{id}/proof") {
            val proof = synchronized(store) { store.proofs[call.parameters["id"]] }
                ?.takeIf { it.userId == call.user.id || call.user.role == "admin" || call.user.role == "instructor" }
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No proof")
            call.respondBytes(proof.bytes, ContentType.parse(proof.mime))
        }
        post("esewa/initiate") {
            val p = call.paidProduct() ?: return@post
            val o = store.order(call.user.id, p, "esewa")
            call.reply(ESewaPaymentInitiateWrapper.serializer(), ESewaPaymentInitiateWrapper(true, null, true,
                ESewaPaymentInitiateResponse(o.amount.toString(), p.title, call.checkoutUrl(o), o.id, "v1/app/payments/esewa/callback")))
        }
        post("apple/initiate") {
            val p = call.paidProduct() ?: return@post
            val o = store.order(call.user.id, p, "apple")
            call.reply(ApplePaymentInitiateWrapper.serializer(),
                ApplePaymentInitiateWrapper(true, null, ApplePaymentInitiateResponse("school.${p.type}.${p.slug}", o.id)))
        }
        post("razorpay/initiate") {
            val p = call.paidProduct() ?: return@post
            val o = store.order(call.user.id, p, "razorpay")
            call.reply(RazorpayInitiateResponseWrapper.serializer(), RazorpayInitiateResponseWrapper(true, null,
                RazorpayInitiateResponse(o.id, call.checkoutUrl(o), o.amount, "NPR", o.amount)))
        }
        get("orders/{id}/status") {
            val o = store.order(call.user.id, call.parameters["id"])
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "Order not found")
            synchronized(store) { o.checks++ }
            call.reply(PaymentStatusResponse.serializer(), PaymentStatusResponse(true, null, PaymentStatus(o.status)))
        }
        // The gateway's checkout page: this stand-in takes no payment, so the order stays unpaid.
        get("orders/{id}/checkout") {
            store.order(call.user.id, call.parameters["id"]) ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "Order not found")
            call.fail(HttpStatusCode.PaymentRequired, "gateway_unavailable", "The payment gateway is not available here; the order stays unpaid")
        }
    }
}
