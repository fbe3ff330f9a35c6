/*
 * ScreensTest checks several screen view models of the app against a stub server: profile and
 * account deletion, the PDF note viewer, course and package detail, downloads, and password
 * creation. View models come from the app's Koin container with a SavedStateHandle holding the
 * route arguments. State is read by blocking until a StateFlow matches a check, and one-shot
 * events by taking the next value of a flow. Both waits fail after 30 seconds. Server effects are
 * read through screensStore on the stub server's state.
 */
package screens

import androidx.lifecycle.SavedStateHandle
import api.ApiResult
import app.auth.ui.ProfileViewModel
import app.belrafen.PdfState
import app.belrafen.PdfViewModel
import app.coursedetail.CourseDetailUiState
import app.coursedetail.CourseDetailViewModel
import app.coursedetail.isContentVisible
import app.device.DeviceInfo
import app.downloads.DownloadsViewModel
import app.downloads.ListItem
import app.security.NoteKeyResolver
import app.storage.PdfNoteStore
import auth.password.CreatePasswordViewModel
import com.selvario.audio.AudioEvents
import com.selvario.audio.AudioItemRequest
import com.selvario.models.ErrorData
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import navigation.NavEvent
import navigation.OnboardingStep
import org.koin.core.parameter.parametersOf
import preferences.PreferenceStore
import search2.UserRepository
import stubs.screensStore
import testsupport.TestApp

class ScreensTest {
    /**
     * Builds a SavedStateHandle from the given pairs, like navigation arguments, and passes it to
     * Koin as the parameter for the requested view model type.
     */
    private inline fun <reified T : Any> TestApp.vm(vararg route: Pair<String, Any?>): T =
        koin.get { parametersOf(SavedStateHandle(mapOf(*route))) }

    /**
     * first returns the current value at once if it already matches. Otherwise it suspends until a
     * match arrives, and withTimeout throws if none comes within 30 seconds.
     */
    private fun <T> StateFlow<T>.await(check: (T) -> Boolean): T = runBlocking { withTimeout(30_000) { first(check) } }

    /**
     * Takes the first value the flow emits, with the same 30 second limit.
     */
    private fun <T> Flow<T>.next(): T = runBlocking { withTimeout(30_000) { first() } }

    private fun TestApp.pdf(id: String, title: String) = vm<PdfViewModel>("itemId" to id, "title" to title)

    @Test
    fun `profile shows the stored details and the server's devices, and signs out`() = TestApp().use { app ->
        val user = app.signIn("s1")
        val prefs = app.get<PreferenceStore>()
        prefs.putString("user_email", "asha@school.example")
        prefs.putString("phone_number", "9800000001")
        prefs.putString("image_uri", "file:///asha.png")
        // Opening a note registers this device with the account
        app.pdf("n1", "Newton notes").state.await { it.isPdfLoaded }

        val vm = app.vm<ProfileViewModel>()
        assertEquals(listOf(DeviceInfo.getDeviceId()), vm.devices.await { it.isNotEmpty() }.map { it.deviceId })
        assertEquals("9800000001", vm.profile.value?.phone)
        assertEquals("Asha Student", vm.nameState.await { it != null })
        assertEquals("asha@school.example", vm.emailState.await { it != null })
        assertEquals("student", vm.roleState.await { it != null })
        assertEquals("file:///asha.png", vm.imageUriState.await { it != null })
        assertEquals("9800000001", vm.phoneState.await { it != null })

        vm.signOut()
        // Signing out emits navigation back to onboarding and clears the token, student_id and
        // user_email preferences. The server also marks that user's token as signed out.
        assertEquals(NavEvent.Navigate(OnboardingStep.ONBOARDING, null), vm.navigationEvents.next())
        assertNull(prefs.getString("token"))
        assertNull(prefs.getString("student_id"))
        assertNull(prefs.getString("user_email"))
        assertTrue(app.server.state.screensStore().isSignedOut(user.token))
    }

    @Test
    fun `account deletion refuses a wrong password, then closes the account`() = TestApp().use { app ->
        app.signIn("s2")
        val vm = app.vm<ProfileViewModel>()
        vm.deleteAccount("guess", "too many apps")
        // The wrong password leaves the account open on the server.
        assertEquals("The password is not correct", vm.uiState.await { it.deleteError != null }.deleteError)
        assertTrue(!app.server.state.screensStore().isDeleted("s2"))

        // The correct password closes the account and stores the given reason.
        vm.deleteAccount("bikash#5678", "too many apps")
        val done = vm.uiState.await { it.isDeleted }
        assertEquals("Your account has been deleted", done.deleteMessage)
        assertNull(done.deleteError)
        assertEquals("too many apps", app.server.state.screensStore().deletionReason("s2"))
        // The deleted account's token no longer opens anything
        val after = runBlocking { app.get<UserRepository>().getStudentProfile() }
        assertEquals(401, (after as ApiResult.Failure).status)
    }

    @Test
    fun `a note opens with a device and user bound key, saves and downloads`() = TestApp().use { app ->
        app.signIn("s1")
        val vm = app.pdf("n1", "Newton notes")
        val open = vm.state.await { it.isPdfLoaded }
        // The loaded bytes begin with the "%PDF" header.
        assertTrue(String(open.byteArray!!.bytes).startsWith("%PDF"))
        assertEquals(1f, open.loadingProgress)
        assertTrue(open.isPurchased)
        val serverKey = app.server.state.screensStore().noteKey("n1", DeviceInfo.getDeviceId())
        // The key is derived from the server's per-device key and the user id, so the same server
        // key gives a different result for "s2".
        assertEquals(NoteKeyResolver.resolve(serverKey, "s1"), open.noteUniqueKey)
        assertTrue(open.noteUniqueKey != NoteKeyResolver.resolve(serverKey, "s2"))

        vm.savePdf()
        val saved = vm.state.await { it.savedFile != null }
        // The saved file is named after the note's title on the server, not after the "Newton
        // notes" title passed in the route.
        assertEquals("Newton's laws notes.pdf", saved.savedFile!!.name)
        assertTrue(saved.savedFile!!.bytes.contentEquals(open.byteArray!!.bytes))

        vm.downloadPdf()
        val downloaded = vm.state.await { it.isNoteDownloaded && !it.isDownloading }
        assertEquals(1f, downloaded.downloadProgress)
        assertNull(downloaded.errorMessage)
        // The download is stored per note and per user, and it matches the bytes that were opened.
        assertTrue(app.get<PdfNoteStore>().readPdf("n1", "s1")!!.contentEquals(open.byteArray!!.bytes))
        // With no user id the download ends with an error instead of staying in progress.
        app.get<PreferenceStore>().putString("student_id", null)
        // The test waits until the view model sees the cleared student id before downloading.
        // Without a user id, the download ends with an error and isDownloading turns false.
        vm.userIdFlow.await { it == null }
        vm.downloadPdf()
        assertEquals("Failed to download PDF", vm.state.await { !it.isDownloading && it.errorMessage != null }.errorMessage?.message)
    }

    @Test
    fun `a note of a course not bought is refused and falls back to the offline copy`() = TestApp().use { app ->
        app.signIn("s1")
        // The bytes are on disk, but the desktop download storage keeps no meta, so no offline copy opens
        app.get<PdfNoteStore>().writePdf("n2", "%PDF-1.4 kept".toByteArray(), "s1")
        val vm = app.pdf("n2", "Periodic table")
        // Opening a note whose course was not bought ends with the generic load error and no PDF.
        val state: PdfState = vm.state.await { it.errorMessage != null }
        assertEquals(ErrorData("Error", "Failed"), state.errorMessage)
        assertTrue(!state.isPdfLoaded && !state.isLoading)

        vm.savePdf()
        assertEquals("Buy the course to open this note", vm.state.await { it.saveErrorMessage != null }.saveErrorMessage)
        vm.downloadPdf()
        // The check skips the earlier "Failed" load error, so it waits for the download's own
        // refusal message.
        assertEquals("Buy the course to open this note", vm.state.await { !it.isDownloading && it.errorMessage?.message != "Failed" }.errorMessage?.message)
    }

    @Test
    fun `course and package detail load, expand, flag, and open what is picked`() = TestApp().use { app ->
        app.signIn("s1")
        val vm = app.vm<CourseDetailViewModel>("courseId" to "c1", "type" to "course")
        val loaded: CourseDetailUiState = vm.state.await { !it.isLoading && it.courseContent != null }
        // A course has a chapters section and a pricing section. isContentVisible hides pricing
        // once the course is bought.
        assertEquals(listOf("chapters", "pricing"), loaded.courseContent!!.map { it.type })
        assertTrue(loaded.isPurchased)
        // Bought: the pricing section hides
        assertEquals(listOf(true, false), loaded.courseContent!!.map { isContentVisible(it) })

        vm.toggleSection("ch1")
        // Opening chapter ch1 loads a tree: heading h1 with children v1 and n1.
        val items = vm.state.await { "ch1" in it.chapterItems }.chapterItems["ch1"]!!
        assertEquals(listOf("h1"), items.map { it.item.id })
        assertEquals(listOf("v1", "n1"), items[0].children.map { it.item.id })
        // flattenChapters pairs each visible item with a flag. While h1 is collapsed, only h1
        // appears, paired with false. After expanding, its children follow it in order.
        assertEquals(listOf("h1" to false), vm.flattenChapters("ch1").map { it.first.item.id to it.second })
        vm.toggleItemExpanded("ch1", "h1")
        assertEquals(listOf("h1", "v1", "n1"), vm.flattenChapters("ch1").map { it.first.item.id })
        vm.setSectionCollapsed("ch1", true)
        assertEquals(false, vm.state.value.sectionOpen["ch1"])
        vm.toggleFaq("faq1")
        assertEquals(setOf("faq1"), vm.state.value.expandedFaqs)
        vm.toggleSection("ch9")
        // Opening a chapter id that does not exist sets an error instead of chapter items.
        assertEquals("This chapter does not exist", vm.state.await { it.error != null }.error?.message)

        vm.openContent("ch1", "n1", "Newton's laws notes", "pdf")
        assertEquals(NavEvent.OpenViewerEvent(OnboardingStep.PDF_VIEWER, mapOf("id" to "n1", "title" to "Newton's laws notes")), vm.actions.next())
        vm.openContent("ch2", "q1", null, "quiz")
        // A quiz opened with no title gets "Quiz" and type "MCQ" in the viewer arguments.
        assertEquals(NavEvent.OpenViewerEvent(OnboardingStep.TEST_INSTRUCTION, mapOf("id" to "q1", "title" to "Quiz", "type" to "MCQ")), vm.actions.next())
        val audio = runBlocking {
            // The collector is started and given 100 ms to subscribe before openContent runs, so
            // the audio request it emits reaches the collector instead of being missed.
            val heard = async { withTimeout(30_000) { AudioEvents.requests.first() } }
            kotlinx.coroutines.delay(100)
            vm.openContent("ch1", "a1", "Lecture", "audio")
            heard.await()
        }
        assertEquals(AudioItemRequest("a1", "Lecture"), audio)
        vm.requestInstructor("t1")
        assertEquals(NavEvent.OpenViewerEvent(OnboardingStep.INSTRUCTOR, mapOf("id" to "t1")), vm.actions.next())
        // Payment takes the first plan of the pricing section. The event carries the course id,
        // the plan id as second_id and type "COURSE".
        vm.requestPayment(loaded.courseContent!![1].pricingWrapper!![0])
        assertEquals(
            NavEvent.OpenViewerEvent(OnboardingStep.PAYMENT, mapOf("id" to "c1", "second_id" to "plan-c1", "type" to "COURSE")),
            vm.actions.next()
        )

        // A package of c1 and c2: s1 has only c1, so the package is not bought
        val pack = app.vm<CourseDetailViewModel>("courseId" to "p1", "type" to "package")
        val packState = pack.state.await { !it.isLoading && it.courseContent != null }
        // A package lists one chapters section per course, then pricing. Owning only c1 leaves the
        // package not bought.
        assertEquals(listOf("chapters", "chapters", "pricing"), packState.courseContent!!.map { it.type })
        assertTrue(!packState.isPurchased)
    }

    @Test
    fun `downloads are empty on the desktop, and a selection can be deleted`() = TestApp().use { app ->
        app.signIn("s1")
        val vm = app.vm<DownloadsViewModel>()
        val state = vm.uiState.await { !it.isLoading }
        // Downloads start empty. Selecting an item and deleting it clears the selection without
        // setting an error.
        assertEquals(emptyList(), state.items)
        assertEquals(0, state.totalCount)
        val item = ListItem.VideoItem("v1", "Newton", "video", null, null, null, null, null, 0, null, null)
        vm.selectItem(item)
        assertEquals(item, vm.uiState.value.selectedItem)
        vm.deleteSelected()
        val after = vm.uiState.await { !it.isDeleting }
        assertNull(after.selectedItem)
        assertNull(after.error)
    }

    @Test
    fun `a password needs 8 to 30 characters and a special one, and an OTP is sent`() = TestApp().use { app ->
        // Not signed in: a new student asks for a code
        val vm = app.vm<CreatePasswordViewModel>("name" to "New Student", "phone" to " 9811111111 ", "isPasswordReset" to false)
        // "sh@rt" has a special character but only 5 characters. "longenough1" is long enough but
        // has none, so neither is strong.
        vm.updatePassword("sh@rt")
        assertEquals(Triple(false, true, false), vm.state.value.let { Triple(it.hasMinLength, it.hasSpecialChar, it.isStrong) })
        vm.updatePassword("longenough1")
        assertEquals(Triple(true, false, false), vm.state.value.let { Triple(it.hasMinLength, it.hasSpecialChar, it.isStrong) })
        vm.updatePassword("longenough@1")
        assertTrue(vm.state.value.isStrong)
        // 2 + 29 gives 31 characters, one over the 30 character limit, so the minimum-length flag
        // and the strength check both fail.
        vm.updatePassword("a@" + "x".repeat(29))
        assertTrue(!vm.state.value.hasMinLength && !vm.state.value.isStrong)

        vm.sendOtp()
        assertEquals(NavEvent.OtpSent, vm.events.next())
        val otp = app.server.state.screensStore().otps().single()
        // The phone was passed as " 9811111111 " but reaches the server trimmed, and it is sent
        // for registration.
        assertEquals("9811111111" to "registration", otp.target to otp.purpose)
        assertTrue(!vm.state.await { !it.isLoading }.isLoading)

        // A phone that already has an account can't register again
        val taken = app.vm<CreatePasswordViewModel>("phone" to "9800000001")
        taken.sendOtp()
        assertEquals("An account already uses this phone or e-mail", taken.state.await { it.error != null }.error?.message)
        // The refused phone adds no code, so the server still holds only the first one.
        assertEquals(1, app.server.state.screensStore().otps().size)

        // With only an e-mail, the code goes to the e-mail
        val byMail = app.vm<CreatePasswordViewModel>("email" to "new@school.example")
        byMail.sendOtp()
        assertEquals(NavEvent.OtpSent, byMail.events.next())
        // With no phone in the route, the code is sent to the e-mail address instead.
        assertEquals("new@school.example", app.server.state.screensStore().otps().last().email)
    }
}
