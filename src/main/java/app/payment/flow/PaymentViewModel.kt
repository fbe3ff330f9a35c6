/*
 * Drives a payment screen for one product whose id, slug and type come from the navigation route.
 * It loads the product's payment gateways, keeps each gateway's settings in one PaymentUiState
 * flow, and turns the user's choice of gateway into a server call or a navigation event. The UI
 * reads uiState and collects eventFlow. loadGateways must finish before eSewa, WhatsApp or Call is
 * chosen, because those read the settings it stored. Coroutines mostly start through
 * launchTracked, and Razorpay hands off to a polling job in statusJob that cancelStatusPolling can
 * stop.
 */
package app.payment.flow

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.home.navigation.Payment
import com.selvario.models.ErrorData
import com.selvario.models.ManualPaymentChannel
import com.selvario.models.PaymentMethod
import com.selvario.models.ProductType
import config.ApiConfig
import navigation.NavEvent
import navigation.OnboardingStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import api.ApiResult
import platform.Platform
import platform.PlatformDetector
import platform.ProofImageValidator
import search2.PaymentRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import preferences.PreferenceStore

class PaymentViewModel(
    private val repository: PaymentRepository,
    savedState: SavedStateHandle?
) : ViewModel() {
    /**
     * Each of these three re-reads the route from savedState. When savedState is null, all three
     * are null, and every later `!!` on courseId or courseSlug throws inside its coroutine.
     */
    val courseId = savedState?.toRoute<Payment>()?.courseId
    val courseSlug = savedState?.toRoute<Payment>()?.courseSlug
    /**
     * Every path except Razorpay asserts this is non-null. Razorpay falls back to
     * ProductType.COURSE instead.
     */
    val productType =
        ProductType.fromValue(savedState?.toRoute<Payment>()?.productType)

    /**
     * Starts as loading so the screen shows progress before the gateway request started by init
     * has answered.
     */
    private val _uiState = MutableStateFlow(PaymentUiState(isLoading = true))
    val uiState: StateFlow<PaymentUiState> = _uiState.asStateFlow()

    /**
     * A Channel built with no capacity is a rendezvous channel, so each send suspends until a
     * collector of eventFlow takes the event. receiveAsFlow hands each event to one collector
     * only.
     */
    private val _events = Channel<NavEvent>()
    val eventFlow: Flow<NavEvent> = _events.receiveAsFlow()

    private var selectedGateway: PaymentMethod? = null

    /**
     * Holds every job started through launchTracked for as long as it runs.
     */
    private val trackedJobs = mutableListOf<Job>()

    /**
     * The job removes itself from trackedJobs when it finishes, whether it completed, failed or
     * was cancelled, so the list holds only unfinished jobs.
     */
    private fun launchTracked(block: suspend CoroutineScope.() -> Unit): Job {
        val job = viewModelScope.launch(block = block)
        trackedJobs.add(job)
        job.invokeOnCompletion { trackedJobs.remove(job) }
        return job
    }

    init {
        // Gateways are fetched as soon as the view model is created, so the first uiState emission
        // is the loading state set in _uiState.
        loadGateways()
    }

    /**
     * Public so the screen can retry after a failure. It clears any earlier errorMessage and shows
     * loading again before the request.
     */
    fun loadGateways() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // Needs both route values. A missing one throws here, before any Success or Failure
            // branch runs.
            val response = repository.getPaymentGateways(courseId!!, courseSlug!!)
            when (response) {
                is ApiResult.Success -> {
                    val data = response.value
                    // The price is stored even when the gateway list turns out empty.
                    _uiState.update { it.copy(price = data?.price) }
                    // A null list is handled as an empty one.
                    (data?.data ?: emptyList()).let { allGateways ->
                        val gateways = allGateways.filter { gateway ->
                            // Apple is only offered on iOS
                            val isApple = PaymentMethod.findByValue(gateway.key) == PaymentMethod.APPLE
                            // Keeps every gateway except Apple on any platform other than iOS. For
                            // example, keys for APPLE and E_SEWA on Android leave only E_SEWA.
                            !(isApple && (PlatformDetector.currentPlatform() != Platform.Ios))
                        }
                        // Loading ends and the list is stored even when no key below is recognised.
                        _uiState.update { it.copy(isLoading = false, paymentGateways = gateways, errorMessage = null) }
                        // Each recognised gateway writes its own entry into the config field for
                        // its method. If two gateways map to the same method, the later one in the
                        // list wins.
                        gateways.forEach { gateway ->
                        val method = PaymentMethod.findByValue(gateway.key)
                        // Acts as a continue: keys that findByValue does not recognise are skipped
                        // without touching state.
                        method ?: return@forEach
                        // Every branch repeats isLoading false and the filtered list, so the state
                        // stays the same whatever order the keys arrive in.
                        when (method) {
                            // Reached only on iOS, since the filter above drops Apple everywhere
                            // else.
                            PaymentMethod.APPLE -> {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        paymentGateways = gateways,
                                        applePaymentConfigKey = gateway,
                                        errorMessage = null
                                    )
                                }
                            }

                            PaymentMethod.E_SEWA -> {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        paymentGateways = gateways,
                                        eSewaPaymentConfigKey = gateway,
                                        errorMessage = null
                                    )
                                }
                            }
                            PaymentMethod.KHALTI -> {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        paymentGateways = gateways,
                                        khaltiPaymentConfigKey = gateway,
                                        errorMessage = null
                                    )
                                }
                            }
                            PaymentMethod.WHATSAPP -> {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        paymentGateways = gateways,
                                        whatsappPaymentConfigKey = gateway,
                                        errorMessage = null
                                    )
                                }
                            }
                            PaymentMethod.CALL -> {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        paymentGateways = gateways,
                                        callPaymentConfigKey = gateway,
                                        errorMessage = null
                                    )
                                }
                            }

                            PaymentMethod.FREE -> {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        paymentGateways = gateways,
                                        errorMessage = null
                                    )
                                }
                            }
                            // A manual gateway also starts a server check of this product's
                            // manual-payment status, via startRazorpayPurchase below.
                            PaymentMethod.MANUAL -> {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        paymentGateways = gateways,
                                        manualPaymentConfigKey = gateway,
                                        errorMessage = null
                                    )
                                }
                                // Runs in its own tracked job, so the gateway loop continues
                                // without waiting for the status answer.
                                startRazorpayPurchase()
                            }

                            else -> {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        paymentGateways = gateways,
                                        errorMessage = null
                                    )
                                }
                            }
                        }
                    } }
                }

                is ApiResult.Failure -> {
                    // The server's message is preferred. The fixed text is used only when the
                    // failure carries none.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(
                                "Error",
                                response.message ?: "Failed to load course details"
                            )
                        )
                    }
                }

                else -> {
                    // Any other ApiResult kind only ends loading and leaves errorMessage cleared.
                    _uiState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * Maps a tapped gateway to its action. Methods not listed here, such as MANUAL and KHALTI, do
     * nothing.
     */
    fun selectGateway(gateway: PaymentMethod) {
        when (gateway) {
            PaymentMethod.E_SEWA -> {
                selectedGateway = PaymentMethod.E_SEWA
                initiateEsewaPayment()
            }
            PaymentMethod.APPLE -> {
                selectedGateway = PaymentMethod.APPLE
                initiateApplePayment()
            }
            // Free products skip payment and enroll directly, without recording a selected
            // gateway.
            PaymentMethod.FREE -> {
                enroll()
            }
            PaymentMethod.RAZORPAY -> {
                selectedGateway = PaymentMethod.RAZORPAY
                initiateRazorpayPayment()
            }
            PaymentMethod.WHATSAPP -> {
                // Reads the WhatsApp settings stored by loadGateways. If they are missing, the
                // phone number and message go out as empty strings.
                viewModelScope.launch {
                    val config = uiState.value.whatsappPaymentConfigKey
                    val phoneNumber = config?.phoneNumber ?: ""
                    val msg = config?.message ?: ""
                    // Suspends until the screen collects the event, because the channel is a
                    // rendezvous channel.
                    _events.send(
                        NavEvent.OpenViewerEvent(
                            OnboardingStep.WHATSAPP,
                            mapOf("phoneNumber" to phoneNumber, "message" to msg)
                        )
                    )
                }
            }

            PaymentMethod.CALL -> {
                viewModelScope.launch {
                    // Uses only the phone number from the stored Call settings, with an empty
                    // string when none was loaded.
                    val config = uiState.value.callPaymentConfigKey
                    val phoneNumber = config?.phoneNumber ?: ""
                    _events.send(
                        NavEvent.OpenViewerEvent(
                            OnboardingStep.CALL,
                            mapOf("phoneNumber" to phoneNumber)
                        )
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * Opens the manual-payment sheet for the chosen channel and clears any earlier submission
     * error.
     */
    fun selectManualChannel(channel: ManualPaymentChannel) {
        _uiState.update {
            it.copy(
                showManualPaymentSheet = true,
                selectedManualChannel = channel,
                manualSubmissionError = null
            )
        }
    }

    /**
     * Closes the manual sheet and forgets the channel, as well as clearing the submission error.
     */
    fun clearError() {
        _uiState.update {
            it.copy(
                showManualPaymentSheet = false,
                selectedManualChannel = null,
                manualSubmissionError = null
            )
        }
    }

    /**
     * Asks the server for this product's manual-payment status and stores its status and rejection
     * reason. isCheckingManualStatus is true only while the request runs.
     */
    fun startRazorpayPurchase() {
        launchTracked {
            _uiState.update { it.copy(isCheckingManualStatus = true) }
            // Needs courseId and productType to be non-null. A null one throws before the checking
            // flag is cleared.
            val result = repository.getManualPaymentStatus(courseId!!, productType!!)
            if (result is ApiResult.Success) {
                // A success with no data stores null status and reason, replacing any values from
                // an earlier check.
                val status = result.value?.data
                _uiState.update {
                    it.copy(
                        isCheckingManualStatus = false,
                        manualSubmissionStatus = status?.status,
                        manualRejectionReason = status?.rejectionReason
                    )
                }
            } else {
                // On failure the earlier status values are kept; only the checking flag is
                // cleared.
                _uiState.update { it.copy(isCheckingManualStatus = false) }
            }
        }
    }

    /**
     * Uploads the proof image and transaction details for a manual payment. The default mimeType
     * and fileName describe a JPEG.
     */
    fun submitManualPayment(
        transactionId: String,
        senderName: String?,
        senderPhone: String?,
        screenshotBytes: ByteArray,
        mimeType: String = "image/jpeg",
        fileName: String = "payment_proof.jpg"
    ) {
        // The submitting flag is raised and any old error cleared before the upload, so the sheet
        // can show progress.
        launchTracked {
            _uiState.update {
                it.copy(
                    isSubmittingManualPayment = true,
                    manualSubmissionError = null
                )
            }

            // The try also catches the exception thrown by a null route value, reporting it
            // through manualSubmissionError.
            try {
                val response = repository.submitManualPayment(
                    courseId!!,
                    courseSlug!!,
                    productType!!,
                    transactionId,
                    senderName,
                    senderPhone,
                    screenshotBytes,
                    mimeType,
                    fileName
                )

                when (response) {
                    is ApiResult.Success -> {
                        // A success without a status is recorded as "pending_review".
                        val manualPurchaseStatus =
                            response.value?.data?.status ?: "pending_review"
                        _uiState.update {
                            it.copy(
                                manualSubmissionStatus = manualPurchaseStatus,
                                isSubmittingManualPayment = false,
                                manualSubmissionError = null,
                                manualSubmissionSuccess = true
                            )
                        }
                    }

                    is ApiResult.Failure -> {
                        _uiState.update {
                            it.copy(
                                isSubmittingManualPayment = false,
                                manualSubmissionError = response.message
                                    ?: "Failed to submit payment"
                            )
                        }
                    }

                    else -> {
                        _uiState.update {
                            it.copy(
                                isSubmittingManualPayment = false
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception ends submitting and shows its message, or a fixed text when the
                // message is null.
                _uiState.update {
                    it.copy(
                        isSubmittingManualPayment = false,
                        manualSubmissionError = e.message ?: "Something went wrong"
                    )
                }
            }
        }
    }

    /**
     * Closes the manual sheet after a submission and clears the success flag. Unlike clearError,
     * it leaves manualSubmissionError as it is.
     */
    fun resetState() {
        _uiState.update {
            it.copy(
                showManualPaymentSheet = false,
                selectedManualChannel = null,
                manualSubmissionSuccess = false
            )
        }
    }

    /**
     * Downloads the image at [proofUrl] and reports through [onResult] whether
     * it passes the payment proof check; a failed download reports false.
     */
    fun verifyPaymentProof(proofUrl: String, mimeType: String, onResult: (Boolean) -> Unit) {
        launchTracked {
            val imageBytes = repository.downloadFile(proofUrl)
            // A failed download reports false without running the validator.
            if (imageBytes == null) {
                onResult(false)
                return@launchTracked
            }
            onResult(ProofImageValidator.validate(imageBytes, mimeType))
        }
    }

    /**
     * Enrolls the user in the product with no payment step. It is used for FREE gateways and
     * shares isLoading and errorMessage with loadGateways.
     */
    fun enroll() {
        launchTracked {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null
                )
            }

            try {
                // Needs all three route values. The catch below turns a missing one into an
                // errorMessage.
                val response = repository.enroll(courseId!!, courseSlug!!, productType!!)

                when (response) {
                    is ApiResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = null,
                                verificationSuccess = true
                            )
                        }
                    }

                    is ApiResult.Failure -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = ErrorData(
                                    "Error",
                                    response.message ?: "Failed to enroll"
                                )
                            )
                        }
                    }

                    else -> {
                        _uiState.update { it.copy(isLoading = false) }
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData(
                            "Error",
                            e.message ?: "Something went wrong"
                        )
                    )
                }
            }
        }
    }

    /**
     * Asks the server to create an eSewa payment, then sends the screen to one of two eSewa steps.
     * Merchant settings come from the gateway stored by loadGateways; amounts and product details
     * come from the server's answer.
     */
    private fun initiateEsewaPayment() {
        launchTracked {
            try {
                val response = repository.initiateESewaPayment(courseId!!, courseSlug!!, productType!!)

                when (response) {
                    is ApiResult.Success -> {
                        val data = response.value

                        // A success with no data or no response ends here without any event or
                        // state change.
                        val initiateResponse = data?.response ?: return@launchTracked
                        // Read from state, so this is empty unless loadGateways found an eSewa
                        // gateway earlier.
                        val gateway = uiState.value.eSewaPaymentConfigKey

                        // Only an explicit true selects the web flow. A false or null useWebFlow
                        // takes the other branch.
                        if (data.useWebFlow == true) {
                            _events.send(
                                NavEvent.OpenViewerEvent(
                                    OnboardingStep.ESEWA_FLOW,
                                    mapOf(
                                        "merchantId" to (gateway?.merchantId ?: ""),
                                        "secretKey" to (gateway?.secretKey ?: ""),
                                        "amount" to (initiateResponse.amount ?: "1.0"),
                                        "productName" to (initiateResponse.productName ?: ""),
                                        "url" to (initiateResponse.url ?: ""),
                                        "productId" to (initiateResponse.productId ?: ""),
                                        "callbackUrl" to (ApiConfig.DefaultEnvironment.baseUrl() + initiateResponse.callbackPath),
                                        "isProduction" to (gateway?.merchantId != "JB0BBQ4aD0UqIThFJwAKBgAXEUkEGQUBBAwdOgABHD4DChwUAB0R").toString()
                                    )
                                )
                            )
                        } else {
                            // The non-web step gets the same fields, minus url and isProduction.
                            _events.send(
                                NavEvent.OpenViewerEvent(
                                    OnboardingStep.E_SEWA,
                                    mapOf(
                                        "merchantId" to (gateway?.merchantId ?: ""),
                                        "secretKey" to (gateway?.secretKey ?: ""),
                                        "amount" to (initiateResponse.amount ?: "1.0"),
                                        "productName" to (initiateResponse.productName ?: ""),
                                        "productId" to (initiateResponse.productId ?: ""),
                                        "callbackUrl" to (ApiConfig.DefaultEnvironment.baseUrl() + initiateResponse.callbackPath)
                                    )
                                )
                            )
                        }
                        // Runs only after the screen has taken the event, because send on the
                        // rendezvous channel suspends until then.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                eSewaPaymentConfig = initiateResponse,
                                errorMessage = null
                            )
                        }
                    }

                    is ApiResult.Failure -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = ErrorData(
                                    "Error",
                                    response.message ?: "Failed to initiate payment"
                                )
                            )
                        }
                    }

                    else -> {
                        _uiState.update { it.copy(isLoading = false) }
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData(
                            "Error",
                            e.message ?: "Something went wrong"
                        )
                    )
                }
            }
        }
    }

    /**
     * Asks the server for an Apple purchase order and passes its order id and product id to the
     * in-app purchase step.
     */
    private fun initiateApplePayment() {
        launchTracked {
            try {
                val response = repository.initiateApplePayment(courseId!!, courseSlug!!, productType!!)

                when (response) {
                    is ApiResult.Success -> {
                        // A success without data ends here silently, leaving state as it was.
                        val data = response.value?.data ?: return@launchTracked
                        val productId = data.appleProductId
                        val purchaseOrderId = data.purchaseOrderId

                        // Both ids are required. A null or blank one shows an error and sends no
                        // event.
                        if (productId.isNullOrBlank() || purchaseOrderId.isNullOrBlank()) {
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    errorMessage = ErrorData("Error", "Apple purchase is not configured for this plan")
                                )
                            }
                            return@launchTracked
                        }

                        _events.send(
                            NavEvent.OpenViewerEvent(
                                OnboardingStep.APPLE_IAP,
                                mapOf(
                                    "purchaseOrderId" to purchaseOrderId,
                                    "appleProductId" to productId
                                )
                            )
                        )
                        // Stored after the event is taken, like the eSewa path.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                applePaymentConfig = data,
                                errorMessage = null
                            )
                        }
                    }

                    is ApiResult.Failure -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = ErrorData(
                                    "Error",
                                    response.message ?: "Failed to initiate payment"
                                )
                            )
                        }
                    }

                    else -> {
                        _uiState.update { it.copy(isLoading = false) }
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData(
                            "Error",
                            e.message ?: "Something went wrong"
                        )
                    )
                }
            }
        }
    }

    /**
     * Raises isVerifying at once, before the save starts, so the screen reacts without waiting.
     * ContactSaver lowers it when done.
     */
    fun saveContactDetails(name: String, phone: String) {
        _uiState.update { it.copy(isVerifying = true, verificationError = null) }
        // A ContactSaver instance is itself a suspend block, so it can be passed to launchTracked
        // like a lambda.
        launchTracked(ContactSaver(name, phone, this))
    }

    fun setPromoCode(code: String) {
        // Also clears isVerifying, which ends any verifying state still shown.
        _uiState.update { it.copy(isVerifying = false, promoCode = code) }
    }

    fun setReferralCode(code: String) {
        _uiState.update { it.copy(referralCode = code) }
    }

    /**
     * Marks verification as successful without any server call, which leads dismissProcessing to
     * send Dismissed.
     */
    fun markSubmitting(reference: String, method: String, screenshot: String) {
        _uiState.update { it.copy(isVerifying = false, verificationSuccess = true, verificationError = null) }
    }

    /**
     * Starts a Razorpay checkout and polls the resulting purchase order.
     */
    private fun initiateRazorpayPayment() {
        // Ignore the request while a Razorpay checkout is already open
        if (_uiState.value.isWaitingForRazorpay) return
        // The guard above checks only isWaitingForRazorpay, which is raised once the server has
        // returned a checkout URL. While that is pending, isVerifying is raised instead.
        launchTracked {
            _uiState.update { it.copy(isVerifying = true, verificationError = null) }

            val targetProductId = courseId!!
            val targetSlug = courseSlug!!
            // Falls back to COURSE when the route gave no product type.
            val prodType = productType ?: ProductType.COURSE

            when (val response = repository.initiateRazorpayPayment(targetProductId, targetSlug, prodType)) {
                is ApiResult.Success -> {
                    val data = response.value?.data
                    val checkoutUrl = data?.checkoutUrl
                    val purchaseOrderId = data?.purchaseOrderId

                    // Both a checkout URL and an order id are needed. Without either, the server's
                    // message, or a fixed text, becomes verificationError.
                    if (checkoutUrl.isNullOrBlank() || purchaseOrderId.isNullOrBlank()) {
                        val msg = response.value?.message ?: "Could not start the payment"
                        _uiState.update {
                            it.copy(
                                isVerifying = false,
                                verificationError = msg
                            )
                        }
                        return@launchTracked
                    }

                    // razorpayLaunchId goes up by one on every launch. For example, two launches
                    // with the same URL give ids 1 and 2, so each produces a state that differs
                    // from the one before.
                    _uiState.update {
                        it.copy(
                            isVerifying = false,
                            razorpayCheckoutUrl = checkoutUrl,
                            razorpayLaunchId = it.razorpayLaunchId + 1,
                            isWaitingForRazorpay = true
                        )
                    }
                    // Starts polling in its own job. This launching job then ends without waiting
                    // for the result.
                    pollRazorpayStatus(purchaseOrderId)
                }
                is ApiResult.Failure -> {
                    _uiState.update {
                        it.copy(
                            isVerifying = false,
                            verificationError = response.message ?: "Could not start the payment"
                        )
                    }
                }
                else -> {
                    _uiState.update { it.copy(isVerifying = false) }
                }
            }
        }
    }

    /**
     * The current Razorpay polling job. A new poll or cancelStatusPolling cancels it.
     */
    private var statusJob: Job? = null

    /** Polls a Razorpay purchase order to confirm success. */
    private fun pollRazorpayStatus(purchaseOrderId: String) {
        // Only one poll runs at a time. An older poll is cancelled before the new one starts.
        statusJob?.cancel()
        statusJob = launchTracked {
            // Poll every 3s, up to 20 minutes total
            repeat((20 * 60) / 3) {
                // delay can be cancelled, so cancelling statusJob stops the loop at the next wait.
                delay(3000)
                (repository.getRazorpayPaymentStatus(purchaseOrderId) as? ApiResult.Success)?.let { res ->
                    val status = res.value?.data?.status
                    // Non-success results, and any status other than "completed", are ignored and
                    // the loop keeps going.
                    if (status == "completed") {
                        _uiState.update {
                            it.copy(
                                verificationSuccess = true,
                                razorpayCheckoutUrl = null,
                                isWaitingForRazorpay = false
                            )
                        }
                        // Leaves the whole job, so the timeout message below is never set after a
                        // completed payment.
                        return@launchTracked
                    }
                }
            }
            // Reached only when all 400 rounds passed without "completed". It closes the checkout
            // and explains the delay.
            _uiState.update {
                it.copy(
                    verificationError = "We have not received the payment yet. If you paid, it will appear in My courses shortly.",
                    razorpayCheckoutUrl = null,
                    isWaitingForRazorpay = false
                )
            }
        }
    }

    /**
     * Clears only the checkout URL. isWaitingForRazorpay and any running poll stay as they are.
     */
    fun resetPaymentState() {
        _uiState.update { it.copy(razorpayCheckoutUrl = null) }
    }

    /**
     * Stops the poll and closes the checkout, so a new Razorpay payment can start.
     */
    fun cancelStatusPolling() {
        statusJob?.cancel()
        statusJob = null
        _uiState.update { it.copy(razorpayCheckoutUrl = null, isWaitingForRazorpay = false) }
    }

    fun dismissProcessing() {
        // Read before the update, because the update below sets verificationSuccess to false.
        val wasSuccess = _uiState.value.verificationSuccess
        _uiState.update {
            it.copy(
                isVerifying = false,
                verificationSuccess = false,
                verificationError = null
            )
        }
        // After a successful payment, tell the screen to close
        if (wasSuccess) viewModelScope.launch { _events.send(NavEvent.Dismissed) }
    }

    /**
     * Saves the buyer's name and phone as the profile's `name` and `phone_number` preferences,
     * then ends the verifying state that saveContactDetails set.
     */
    private class ContactSaver(
        private val name: String,
        private val phone: String,
        private val vm: PaymentViewModel,
    ) : suspend (CoroutineScope) -> Unit, KoinComponent {
        /**
         * Resolved through Koin on first use, inside invoke, when the coroutine runs rather than
         * when saveContactDetails is called.
         */
        private val prefs: PreferenceStore by inject()

        override suspend fun invoke(scope: CoroutineScope) {
            prefs.putString("name", name)
            prefs.putString("phone_number", phone)
            // Runs only after both preferences are written. A nested class may change the outer
            // view model's private _uiState.
            vm._uiState.update { it.copy(isVerifying = false) }
        }
    }
}
