package app.payment.flow

import com.selvario.models.ApplePaymentInitiateResponse
import com.selvario.models.ESewaPaymentInitiateResponse
import com.selvario.models.ErrorData
import com.selvario.models.ManualPaymentChannel
import com.selvario.models.PaymentGateway
import com.selvario.models.PaymentPrice

/**
 * Every field has a default, so PaymentUiState() is the starting state: nothing loading, no
 * gateways, price or configs, every flag false and razorpayLaunchId 0. As a data class its
 * equality is structural, so two states holding the same razorpayCheckoutUrl are equal unless
 * razorpayLaunchId differs; copy() changes only the fields it names.
 */
data class PaymentUiState(
    val isLoading: Boolean = false,
    val paymentGateways: List<PaymentGateway>? = null,
    val price: PaymentPrice? = null,
    val eSewaPaymentConfigKey: PaymentGateway? = null,
    val khaltiPaymentConfigKey: PaymentGateway? = null,
    val eSewaPaymentConfig: ESewaPaymentInitiateResponse? = null,
    val whatsappPaymentConfigKey: PaymentGateway? = null,
    val callPaymentConfigKey: PaymentGateway? = null,
    val applePaymentConfigKey: PaymentGateway? = null,
    val applePaymentConfig: ApplePaymentInitiateResponse? = null,
    val errorMessage: ErrorData? = null,
    // Verification state
    val isVerifying: Boolean = false,
    val verificationSuccess: Boolean = false,
    val verificationError: String? = null,
    val promoCode: String? = null,
    val referralCode: String? = null,
    // Razorpay checkout page URL
    val razorpayCheckoutUrl: String? = null,
    // Identifies the current Razorpay checkout launch.
    val razorpayLaunchId: Long = 0L,
    /** True while waiting for Razorpay. */
    val isWaitingForRazorpay: Boolean = false,

    // Manual payment state
    /** The PaymentGateway config key for manual payment */
    val manualPaymentConfigKey: PaymentGateway? = null,
    /** Whether the manual payment sheet is shown */
    val showManualPaymentSheet: Boolean = false,
    /** The selected manual payment channel */
    val selectedManualChannel: ManualPaymentChannel? = null,
    /** True while the manual payment status is being checked */
    val isCheckingManualStatus: Boolean = false,
    val manualSubmissionStatus: String? = null,
    val manualRejectionReason: String? = null,
    val isSubmittingManualPayment: Boolean = false,
    val manualSubmissionError: String? = null,
    val manualSubmissionSuccess: Boolean = false,
)
