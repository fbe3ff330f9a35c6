/*
 * Drives the payment view model as student s1 against the test server, along with the course
 * detail and staff view models for packages and approvals. Staff member a1 signs in wherever a
 * step needs an approval or rejection. Each payment view model is built from the app's container
 * with a saved-state handle naming the product. Each wait through the helpers is bounded by 30
 * seconds. Tests read the server's payment and staff stores to check orders, submitted payments
 * and enrolment.
 */
package payment

import androidx.lifecycle.SavedStateHandle
import app.coursedetail.CourseDetailViewModel
import app.payment.flow.OfferPricing
import app.payment.flow.PaymentUiState
import app.payment.flow.PaymentViewModel
import com.selvario.models.PaymentMethod
import com.selvario.staff.StaffApproveBody
import com.selvario.staff.StaffViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import navigation.NavEvent
import navigation.OnboardingStep
import org.koin.core.parameter.parametersOf
import preferences.PreferenceStore
import stubs.paymentStore
import stubs.staffStore
import testsupport.TestApp

class PaymentJobsTest {
    /**
     * Passes the product through a saved-state handle under courseId, courseSlug and productType,
     * with course as the default type.
     */
    private fun TestApp.paymentVm(id: String, slug: String, type: String = "course"): PaymentViewModel =
        koin.get { parametersOf(SavedStateHandle(mapOf("courseId" to id, "courseSlug" to slug, "productType" to type))) }

    /**
     * Returns the first state that passes check, failing after 30 seconds.
     */
    private suspend fun PaymentViewModel.await(check: (PaymentUiState) -> Boolean): PaymentUiState =
        withTimeout(30_000) { uiState.first(check) }

    /**
     * Returns the next navigation event, failing after 30 seconds.
     */
    private suspend fun PaymentViewModel.nextEvent(): NavEvent = withTimeout(30_000) { eventFlow.first() }

    /**
     * An 8 by 8 RGB image encoded as PNG: a real image for proof uploads, unlike the plain text
     * bytes used to provoke a refusal.
     */
    private val png: ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun `gateways for a course and a package, WhatsApp, Call, and Free refused on a paid course`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val vm = app.paymentVm("c2", "chemistry")
            // s1 already sent a manual payment for Chemistry: the manual gateway fetches its status.
            val state = vm.await { it.paymentGateways != null && it.manualSubmissionStatus != null && !it.isCheckingManualStatus }
            // Apple is offered only on iOS.
            assertEquals(listOf("esewa", "razorpay", "whatsapp", "call", "manual"), state.paymentGateways!!.map { it.key })
            // 960.0 is the offered price, 20% off the full 1,200 shown in the offer test below.
            assertEquals(960.0, state.price!!.amount)
            assertEquals("stub-merchant", state.eSewaPaymentConfigKey!!.merchantId)
            assertNull(state.applePaymentConfigKey)
            assertEquals(listOf("esewa", "bank"), state.manualPaymentConfigKey!!.channels!!.map { it.type })
            assertEquals("pending_review", state.manualSubmissionStatus)

            vm.selectGateway(PaymentMethod.WHATSAPP)
            // WhatsApp opens with the contact number and a message naming the course; Call carries
            // only the number.
            assertEquals(NavEvent.OpenViewerEvent(OnboardingStep.WHATSAPP, mapOf("phoneNumber" to "+9771000000", "message" to "I want to buy Chemistry")), vm.nextEvent())
            vm.selectGateway(PaymentMethod.CALL)
            assertEquals(NavEvent.OpenViewerEvent(OnboardingStep.CALL, mapOf("phoneNumber" to "+9771000000")), vm.nextEvent())
            vm.selectGateway(PaymentMethod.FREE)
            assertEquals("This course is not free", vm.await { it.errorMessage != null }.errorMessage!!.message)
            assertFalse(vm.uiState.value.verificationSuccess)
            // The refusal sets an error without verification or enrolment.
            assertFalse(app.server.state.isEnrolled("s1", "c2"))

            // A second view model, for package p1, loads its own gateways and price.
            val pack = app.paymentVm("p1", "p1", "package").await { it.paymentGateways != null && !it.isLoading }
            assertEquals(2400.0, pack.price!!.amount)
            assertEquals("razorpay", pack.paymentGateways!![1].key)

            // A product with no gateway set up: loading ends with none offered.
            app.server.state.paymentStore().noGateways += "c1"
            // Loading still ends, with an empty list rather than null.
            assertEquals(emptyList(), app.paymentVm("c1", "physics").await { !it.isLoading }.paymentGateways)
        }
    }

    @Test
    fun `a free course enrols and access follows`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val vm = app.paymentVm("c3", "free-maths")
            // The free course offers only the free gateway, and s1 is not enrolled before choosing
            // it.
            assertEquals(listOf("free"), vm.await { it.paymentGateways != null && !it.isLoading }.paymentGateways!!.map { it.key })
            assertFalse(app.server.state.isEnrolled("s1", "c3"))
            vm.selectGateway(PaymentMethod.FREE)
            assertTrue(vm.await { it.verificationSuccess && !it.isLoading }.errorMessage == null)
            assertTrue(app.server.state.isEnrolled("s1", "c3"))
            vm.dismissProcessing()
            // Dismissing the processing view emits Dismissed as the next event.
            assertEquals(NavEvent.Dismissed, vm.nextEvent())
        }
    }

    @Test
    fun `manual payment - channel, a bad proof refused, proof checked, status polled, staff approval gives access`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val staff = app.server.state.staffStore()
            val vm = app.paymentVm("c2", "chemistry")
            // The second channel of the manual config, the bank transfer.
            val channel = vm.await { it.manualSubmissionStatus != null }.manualPaymentConfigKey!!.channels!![1]
            vm.selectManualChannel(channel)
            assertEquals("Bank transfer", vm.uiState.value.selectedManualChannel!!.label)
            assertTrue(vm.uiState.value.showManualPaymentSheet)

            val before = staff.payments.size
            vm.submitManualPayment("BANK-77", "Asha", "9800000001", "not an image".toByteArray())
            assertEquals("The proof is not a readable image", vm.await { it.manualSubmissionError != null }.manualSubmissionError)
            // Unreadable proof bytes are refused, and no payment reaches the staff list.
            assertEquals(before, staff.payments.size)

            // The same details with PNG bytes, a type and a file name are accepted and await
            // review.
            vm.submitManualPayment("BANK-77", "Asha", "9800000001", png, "image/png", "receipt.png")
            assertEquals("pending_review", vm.await { it.manualSubmissionSuccess }.manualSubmissionStatus)
            val payment = staff.payments.last().view
            assertEquals("BANK-77", payment.transactionIdText)
            // The proof the server keeps passes the image check; a mismatched type does not.
            val ok = CompletableDeferred<Boolean>()
            // The check reports through a callback, so a deferred turns it into a value the test
            // can await.
            vm.verifyPaymentProof(payment.signedProofUrl!!, "image/png") { ok.complete(it) }
            assertTrue(withTimeout(30_000) { ok.await() })
            val wrong = CompletableDeferred<Boolean>()
            vm.verifyPaymentProof(payment.signedProofUrl!!, "image/jpeg") { wrong.complete(it) }
            assertFalse(withTimeout(30_000) { wrong.await() })
            vm.resetState()
            // resetState clears both the success flag and the open sheet.
            assertFalse(vm.uiState.value.manualSubmissionSuccess || vm.uiState.value.showManualPaymentSheet)

            app.signIn("a1")
            // The approval is made as staff member a1; s1 then signs in again before the status is
            // checked.
            assertTrue(app.get<StaffViewModel>().approve(payment.id, StaffApproveBody("BANK-77")) is api.ApiResult.Success)
            app.signIn("s1")
            vm.startRazorpayPurchase()
            // After startRazorpayPurchase, the manual status reads approved and s1 has the course.
            assertEquals("approved", vm.await { it.manualSubmissionStatus == "approved" && !it.isCheckingManualStatus }.manualSubmissionStatus)
            assertTrue(app.server.state.isEnrolled("s1", "c2"))
        }
    }

    @Test
    fun `a package paid from its detail page - staff see it by name, approval gives each of its courses`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val detail = app.koin.get<CourseDetailViewModel> { parametersOf(SavedStateHandle(mapOf("courseId" to "p1", "type" to "package"))) }
            // Takes the first pricing option of the last content item on the package's detail
            // page.
            val pricing = withTimeout(30_000) { detail.state.first { !it.isLoading && it.courseContent != null } }.courseContent!!.last().pricingWrapper!![0]
            detail.requestPayment(pricing)
            val args = (withTimeout(30_000) { detail.actions.first() } as NavEvent.OpenViewerEvent).args
            // The payment view model is built from the event's id and type, with the id also used
            // as the slug.
            val vm = app.paymentVm(args.getValue("id") as String, args.getValue("id") as String, args.getValue("type") as String)
            assertEquals(2400.0, vm.await { it.manualPaymentConfigKey != null && !it.isCheckingManualStatus }.price!!.amount)
            // No name, phone or file name is sent this time.
            vm.submitManualPayment("ESW-9", null, null, png, "image/png")
            vm.await { it.manualSubmissionSuccess }

            app.signIn("a1")
            val staff = app.get<StaffViewModel>()
            staff.refreshMe()
            // Staff info is loaded and awaited before the payments list is requested.
            withTimeout(30_000) { staff.meFlow.first { it != null } }
            staff.loadPayments()
            val listed = withTimeout(30_000) { staff.paymentsFlow.first { it.value != null } }.value!!.single { it.transactionIdText == "ESW-9" }
            assertEquals("Science bundle" to "package", listed.productTitle to listed.productType)
            assertTrue(staff.approve(listed.id, StaffApproveBody("ESW-9")) is api.ApiResult.Success)
            // Approving a package payment enrols s1 in each of its courses, here c1 and c2.
            assertTrue(app.server.state.isEnrolled("s1", "c1") && app.server.state.isEnrolled("s1", "c2"))
        }
    }

    @Test
    fun `a rejected manual payment shows its reason`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val vm = app.paymentVm("p1", "p1", "package")
            vm.await { it.manualPaymentConfigKey != null && !it.isCheckingManualStatus }
            // s1 has no manual payment for p1 yet.
            assertNull(vm.uiState.value.manualSubmissionStatus)
            vm.submitManualPayment("ESW-5", null, null, png, "image/png")
            vm.await { it.manualSubmissionSuccess }
            // The payment's id is read from the server's store for the reject call.
            val id = app.server.state.staffStore().manualPaymentStatus("s1", "p1")!!.id

            app.signIn("a1")
            assertTrue(app.get<StaffViewModel>().reject(id, "The amount is short") is api.ApiResult.Success)
            app.signIn("s1")
            vm.startRazorpayPurchase()
            val state = vm.await { it.manualSubmissionStatus == "rejected" }
            // The staff member's reason reaches the student's state.
            assertEquals("The amount is short", state.manualRejectionReason)
            assertFalse(app.server.state.isEnrolled("s1", "c2"))
        }
    }

    @Test
    fun `Razorpay stays unpaid until cancelled, eSewa and Apple initiations start unpaid orders`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val orders = app.server.state.paymentStore().orders
            val vm = app.paymentVm("c2", "chemistry")
            vm.await { it.paymentGateways != null && it.manualSubmissionStatus != null }

            vm.selectGateway(PaymentMethod.RAZORPAY)
            val started = vm.await { it.razorpayCheckoutUrl != null }
            assertTrue(started.isWaitingForRazorpay)
            // The first Razorpay launch of this view model gets launch id 1.
            assertEquals(1L, started.razorpayLaunchId)
            val order = orders.single { it.gateway == "razorpay" }
            // The checkout URL points at the order the server created for Razorpay.
            assertTrue(started.razorpayCheckoutUrl!!.endsWith("/orders/${order.id}/checkout"))
            // The first status check goes out after 3 s; the order is still unpaid.
            withTimeout(30_000) { while (order.checks < 1) delay(100) }
            // Leaves time for the view model to handle the check's unpaid answer before the state
            // is read.
            delay(200)
            assertEquals("created", order.status)
            assertFalse(vm.uiState.value.verificationSuccess)
            assertTrue(vm.uiState.value.isWaitingForRazorpay)
            vm.cancelStatusPolling()
            assertFalse(vm.uiState.value.isWaitingForRazorpay)
            // Cancelling stops the wait and drops the checkout URL.
            assertNull(vm.uiState.value.razorpayCheckoutUrl)

            vm.selectGateway(PaymentMethod.E_SEWA)
            val esewa = vm.nextEvent() as NavEvent.OpenViewerEvent
            val esewaOrder = orders.single { it.gateway == "esewa" }
            assertEquals(OnboardingStep.ESEWA_FLOW, esewa.step)
            assertEquals(esewaOrder.id, esewa.args["productId"])
            // The amount is the Double price as text, 960.0, and the callback URL is built on the
            // app's base URL.
            assertEquals("960.0", esewa.args["amount"])
            assertEquals("${app.baseUrl}v1/app/payments/esewa/callback", esewa.args["callbackUrl"])
            assertEquals(esewaOrder.id, vm.await { it.eSewaPaymentConfig != null }.eSewaPaymentConfig!!.productId)

            vm.selectGateway(PaymentMethod.APPLE)
            val apple = vm.nextEvent() as NavEvent.OpenViewerEvent
            assertEquals(OnboardingStep.APPLE_IAP, apple.step)
            // Apple opens the IAP step with the new order's id and the course's store product id.
            assertEquals(mapOf("purchaseOrderId" to orders.single { it.gateway == "apple" }.id, "appleProductId" to "school.course.chemistry"), apple.args)
            // Starting the eSewa and Apple orders pays nothing: all three orders stay created, and
            // s1 stays unenrolled.
            assertTrue(orders.all { it.status == "created" })
            assertFalse(app.server.state.isEnrolled("s1", "c2"))
        }
    }

    @Test
    fun `offer and price labels, contact details and codes`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val vm = app.paymentVm("c2", "chemistry")
            val price = vm.await { it.price != null }.price!!
            val offer = price.offer!!
            // 20% off 1,200 gives 960 for a user tagged np.
            assertEquals(960.0, OfferPricing.effectivePrice(price, listOf("np")))
            // The offer is not for "in": that user pays the full price.
            assertEquals(1200.0, OfferPricing.effectivePrice(price, listOf("in")))
            assertTrue(OfferPricing.isDiscounted(price, listOf("np")))
            assertTrue(OfferPricing.matchesOfferTags(price, listOf("IN")))
            assertEquals("20% off for you", OfferPricing.discountLabel(offer.percent))
            assertEquals("Your offer: 20% off", OfferPricing.offerLabel(offer.percent))
            val now = System.currentTimeMillis()
            // The label starts with 1d 23h, so the offer ends at least 47 hours from now.
            assertTrue(OfferPricing.endsInLabel(offer.endsAt, now)!!.startsWith("Ends in 1d 23h"))
            val after = Instant.parse(offer.endsAt).toEpochMilli() + 1
            // One millisecond past the end, the label switches to ended.
            assertEquals("This offer has ended", OfferPricing.endsInLabel(offer.endsAt, after))

            vm.saveContactDetails("Asha S", "9800000002")
            vm.await { !it.isVerifying }
            val prefs = app.get<PreferenceStore>()
            // Contact details are saved to preferences under name and phone_number.
            assertEquals("Asha S" to "9800000002", prefs.getString("name") to prefs.getString("phone_number"))
            vm.setPromoCode("SAVE10")
            vm.setReferralCode("FRIEND")
            val codes = vm.uiState.value
            // Promo and referral codes are held in state as entered, with no verification error.
            assertEquals(Triple("SAVE10", "FRIEND", null), Triple(codes.promoCode, codes.referralCode, codes.verificationError))
        }
    }
}
