/*
 * Runs the learn view model as student s1 through a helper that signs in, resolves the view model
 * from the app and bounds each test body by 30 seconds. Tests read the server's learn state to
 * find correct answers and to check what was stored. They wait on the view model's flows with
 * first rather than reading them once, because its jobs publish after the calls return.
 */
package learn

import api.ApiResult
import app.net.HttpQualifiers
import com.selvario.learn.LearnMakeBody
import com.selvario.learn.LearnRepository
import com.selvario.learn.LearnViewModel
import io.ktor.client.HttpClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.learn
import testsupport.TestApp

/** Each learn job through the start, against the in-process stub server, signed in as s1 (enrolled in c1). */
class LearnJobsTest {
    /**
     * Closes the app when the block ends or throws; the view model is resolved from the app's
     * container by the block's parameter type.
     */
    private fun learnTest(block: suspend (TestApp, LearnViewModel) -> Unit) = TestApp().use { app ->
        app.signIn("s1")
        runBlocking { withTimeout(30_000) { block(app, app.get()) } }
    }

    /**
     * Starts a refresh and suspends until the home flow carries a home, then returns it.
     */
    private suspend fun LearnViewModel.loadedHome() = run { refreshHome(); homeFlow.first { it.home != null }.home!! }

    @Test fun `home refreshes, is throttled and invalidates`() = learnTest { _, vm ->
        val home = vm.loadedHome()
        assertEquals(listOf("c1"), home.courses.map { it.id })
        assertTrue(vm.homeFlow.value.hasChapters)
        val made = vm.makeTestFor("c1", "c1-ch1", 3)!!
        vm.refreshHome()
        // A refresh right after the first load is throttled, so the test just made is not yet
        // shown as pending.
        assertNull(vm.homeFlow.value.home!!.pending)
        vm.invalidateHome()
        // A refresh is dropped while the first load's job is still winding down after it published
        // the home, so it is repeated until the refreshed home is under way.
        while (vm.homeFlow.value.let { !it.loading && it.home?.pending == null }) { vm.refreshHome(); delay(20) }
        // After invalidation the refreshed home shows the made test as pending.
        assertEquals(made.test.id, vm.homeFlow.first { it.home?.pending != null }.home!!.pending!!.id)
    }

    @Test fun `daily practice loads, and an answer updates the streak and the home summary`() = learnTest { app, vm ->
        vm.loadedHome()
        vm.loadDaily()
        val daily = vm.dailyFlow.first { it.daily != null }
        assertFalse(daily.failed)
        assertEquals(5, daily.daily!!.questions.size)
        val q = daily.daily.questions.first()
        // The correct key comes from the server's copy of the question, so the answer is right by
        // construction.
        val key = app.server.state.learn.question(q.id)!!.correct!!
        val r = vm.submitAnswer(q.id, key, 0)!!
        assertTrue(r.right)
        assertEquals(1, r.streak)
        assertEquals(1, vm.dailyFlow.value.streak)
        // The answer updates the home summary in place, without a home refresh.
        assertEquals(1, vm.homeFlow.value.home!!.daily.answered)
        assertEquals(1, vm.homeFlow.value.home!!.streak)
        // A second answer to the same question returns the very same result object, and the server
        // keeps the first, right answer.
        assertSame(r, vm.submitAnswer(q.id, listOf("x"), 0))
        assertTrue(app.server.state.learn.of("s1").answers.getValue(q.id).right)
        // (Repeated while the first load's job is still winding down after it published the day.)
        while (vm.dailyFlow.value.let { !it.loading && it.results[q.id] == r }) { vm.loadDaily(force = true); delay(20) }
        // The reload yields a result object different from r, rebuilt from the server, which still
        // marks the answer right and carries the correct key.
        val rehydrated = vm.dailyFlow.first { it.results[q.id] != r }.results.getValue(q.id)
        assertTrue(rehydrated.right)
        assertEquals(key, rehydrated.correct)
    }

    @Test fun `make a test by body, for a chapter, and reset the make state`() = learnTest { app, vm ->
        vm.loadedHome()
        vm.makeTest(LearnMakeBody(courseIds = listOf("c1"), count = 4))
        val made = vm.makeFlow.first { it.made != null }.made!!
        assertEquals(4, made.test.totalQuestions)
        assertEquals(made.test.id, vm.homeFlow.first { it.home?.pending != null }.home!!.pending!!.id)
        val forChapter = vm.makeTestFor("c1", "c1-ch2")!!
        assertEquals(3, forChapter.got)
        assertEquals(listOf("c1-ch2"), forChapter.chapters.map { it.id })
        // The server lists made tests newest first.
        assertEquals(listOf(forChapter.test.id, made.test.id), app.server.state.learn.of("s1").made.map { it.test.id })
        vm.makeTest(LearnMakeBody(courseIds = listOf("c2")))
        // A make for a course s1 is not enrolled in surfaces the server's message as the make
        // error.
        assertEquals("You are not enrolled in c2", vm.makeFlow.first { it.error != null }.error)
        vm.resetMakeState()
        assertNull(vm.makeFlow.value.error)
    }

    @Test fun `a second make before the first has started makes no second test`() = learnTest { app, _ ->
        // The view model's one thread is held, so both calls come before the first coroutine runs.
        val held = CountDownLatch(1)
        val thread = Executors.newSingleThreadExecutor().apply { execute { held.await() } }
        val scope = CoroutineScope(thread.asCoroutineDispatcher())
        // Built by hand rather than taken from the app, so it runs on the held scope, with a
        // repository on the primary HTTP client.
        val vm = LearnViewModel(LearnRepository(app.koin.get<HttpClient>(HttpQualifiers.primary())), scope)
        repeat(2) { vm.makeTest(LearnMakeBody(courseIds = listOf("c1"))) }
        held.countDown()
        // Waits for each coroutine the two calls launched, as children of the scope's job, before
        // the executor is shut down.
        scope.coroutineContext.job.children.toList().forEach { it.join() }
        thread.shutdown()
        // A single made test on the server means the second call was dropped while the first was
        // still pending.
        assertEquals(1, app.server.state.learn.of("s1").made.size)
    }

    @Test fun `fresh attempt of a made test`() = learnTest { app, vm ->
        val made = vm.makeTestFor("c1", "c1-ch1")!!
        assertEquals(1, vm.startAttempt(made.test.id)!!.test.attempts)
        assertEquals(1, app.server.state.learn.of("s1").made.single().test.attempts)
    }

    @Test fun `chapters for courses`() = learnTest { _, vm ->
        val both = vm.fetchChapters(listOf("c1", "c2"))!!
        assertEquals(listOf("c1", "c2"), both.courses.map { it.id })
        assertEquals(listOf("c1-ch1", "c1-ch2"), both.courses[0].chapters.map { it.id })
        // An empty list gives back c1 alone, the course s1 is enrolled in.
        assertEquals(listOf("c1"), vm.fetchChapters(emptyList())!!.courses.map { it.id })
    }

    @Test fun `today's test`() = learnTest { app, vm ->
        vm.loadedHome()
        val t = vm.fetchTodayTest()!!
        assertEquals("today", t.kind)
        assertEquals(6, t.totalQuestions)
        // Fetching today's test also sets it on the home, and the server stores it under its day.
        assertEquals(t, vm.homeFlow.value.home!!.todayTest)
        assertEquals(t, app.server.state.learn.of("s1").todayTests[t.day])
    }

    @Test fun `test history is paged`() = learnTest { app, vm ->
        repeat(21) { vm.makeTestFor("c1", "c1-ch1") }
        val first = vm.fetchHistory()!!
        // Pages hold 20 tests, so 21 made tests leave one for the next page.
        assertEquals(20, first.tests.size)
        assertTrue(first.hasMore)
        val second = vm.fetchHistory(first.tests.last().id)!!
        assertFalse(second.hasMore)
        // The second page starts after the last id of the first and holds only the oldest test,
        // the last one in the server's newest-first list.
        assertEquals(app.server.state.learn.of("s1").made.last().test.id, second.tests.single().id)
    }

    @Test fun `progress for a course`() = learnTest { _, vm ->
        vm.loadDaily()
        val q = vm.dailyFlow.first { it.daily != null }.daily!!.questions.first()
        assertFalse(vm.submitAnswer(q.id, listOf("z"), 0)!!.right)
        vm.makeTestFor("c1", "c1-ch1")
        val p = vm.fetchProgress("c1")!!
        assertEquals("c1", p.course?.id)
        // One wrong answer gives seen 1 and accuracy 0.0; the one made test counts as a practice
        // test.
        assertEquals(1, p.summary!!.seen)
        assertEquals(0.0, p.summary.accuracy)
        assertEquals(1, p.summary.practiceTests)
        assertEquals(1, p.activity.single().answers)
    }

    @Test fun `a refused answer reaches the view model as a failure`() = learnTest { app, vm ->
        vm.loadDaily()
        val q = vm.dailyFlow.first { it.daily != null }.daily!!.questions.first()
        // Called on a fresh repository to see the raw failure that the view model does not expose.
        val refused = LearnRepository(app.koin.get<HttpClient>(HttpQualifiers.primary())).submitAnswer(q.id, emptyList(), "", 0)
        assertEquals(400, (refused as ApiResult.Failure).status)
        assertEquals("empty_answer", refused.code)
        // The view model turns the refused answer into null, clears sending and records no result;
        // the server stores nothing.
        assertNull(vm.submitAnswer(q.id, emptyList(), 0))
        assertNull(vm.dailyFlow.value.sending)
        assertTrue(vm.dailyFlow.value.results.isEmpty())
        assertTrue(app.server.state.learn.of("s1").answers.isEmpty())
    }
}
