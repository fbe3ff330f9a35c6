package navigation

/** The screens a view model can send the user to. */
enum class OnboardingStep {
    ONBOARDING, INSTRUCTOR, COURSE_DETAIL, PAYMENT, PDF_VIEWER, VIDEO_VIEWER, TEST_INSTRUCTION,
    WHATSAPP, CALL, ESEWA_FLOW, E_SEWA, APPLE_IAP
}

/** A one-off navigation request from a view model. */
sealed class NavEvent {
    data class Navigate(val step: OnboardingStep, val arg: String?) : NavEvent()
    data class OpenViewerEvent(val step: OnboardingStep, val args: Map<String, Any?>) : NavEvent()
    data class CourseDetailEvent(val step: OnboardingStep, val id: String) : NavEvent()
    data object OtpSent : NavEvent()
    data object Dismissed : NavEvent()
}
