package com.selvario.learn

import api.ApiResult
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shared Learn state: the home, today's daily practice and test making, each exposed as a
 * state flow so every reader sees the same data.
 */
class LearnViewModel(
    private val repository: LearnApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clockMillis: () -> Long = { nowMillis() },
) {

    data class HomeState(
        val home: LearnHome? = null,
        val loading: Boolean = false,
        val failed: Boolean = false,
    ) {
        /**
         * This is false when home is null, turned off, or has no courses.
         */
        val hasChapters get() = home?.on == true && home.courses.isNotEmpty()
    }

    private val _home = MutableStateFlow(HomeState())
    val homeFlow: StateFlow<HomeState> = _home.asStateFlow()

    data class DailyState(
        val loading: Boolean = false,
        val failed: Boolean = false,
        val daily: LearnDaily? = null,
        /** questionId → locked result. */
        val results: Map<String, LearnAnswerResult> = emptyMap(),
        val sending: String? = null,
        val streak: Int = 0,
    ) {
        // This counts only results for questions in today's set, while correctCount counts every
        // stored result.
        val answeredCount get() = daily?.questions.orEmpty().count { results.containsKey(it.id) }
        val correctCount get() = results.values.count { it.right }
    }

    private val _daily = MutableStateFlow(DailyState())
    val dailyFlow: StateFlow<DailyState> = _daily.asStateFlow()

    data class MakeState(
        val making: Boolean = false,
        val made: LearnMade? = null,
        val error: String? = null,
    )

    private val _make = MutableStateFlow(MakeState())
    val makeFlow: StateFlow<MakeState> = _make.asStateFlow()

    private var lastRefreshAt = 0L
    private var homeJob: Job? = null
    private var dailyJob: Job? = null

    /** Re-fetch the Learn home (throttled to 5 s unless [force]). A failure never wipes
     *  already-rendered data. */
    fun refreshHome(force: Boolean = false) {
        // Only one home fetch runs at a time; a call made while one is active is dropped, not
        // queued.
        if (homeJob?.isActive == true) return
        // The throttle applies only once data exists. Last success at 10_000 and now 13_000 gives
        // 3_000 < 5_000, so the call is skipped. Failures never set lastRefreshAt, so they never
        // throttle a retry.
        if (!force && (clockMillis() - lastRefreshAt) < 5_000L && _home.value.home != null) return
        homeJob = scope.launch {
            _home.update { it.copy(loading = true) }
            when (val r = repository.getHome()) {
                is ApiResult.Success -> {
                    lastRefreshAt = clockMillis()
                    _home.value = HomeState(home = r.value, loading = false, failed = false)
                }
                else -> {
                    // Flag failure only when nothing was rendered; an older home stays on screen
                    // with failed false.
                    _home.update { it.copy(loading = false, failed = it.home == null) }
                }
            }
        }
    }

    /** Load (or reload) today's daily practice and rebuild the locked results from the
     *  answers it already holds. */
    fun loadDaily(force: Boolean = false) {
        if (dailyJob?.isActive == true) return
        // Once loaded, only a forced call reloads.
        if (!force && _daily.value.daily != null) return
        dailyJob = scope.launch {
            _daily.update { it.copy(loading = true, failed = false) }
            val body = (repository.getDaily() as? ApiResult.Success)?.value
            if (body == null) {
                _daily.update { it.copy(loading = false, failed = true) }
                return@launch
            }
            // A duplicate questionId in the answers overwrites the earlier entry. An answer whose
            // question is missing gets an empty correct list.
            val rehydrated = LinkedHashMap<String, LearnAnswerResult>()
            for (a in body.answers) {
                val q = body.questions.firstOrNull { it.id == a.questionId }
                rehydrated[a.questionId] = LearnAnswerResult(
                    questionId = a.questionId,
                    right = a.right,
                    correct = q?.correct.orEmpty(),
                )
            }
            // The state is marked failed even after a successful fetch when the body is empty or
            // holds no questions.
            _daily.value = DailyState(loading = false, failed = body.empty || body.questions.isEmpty(), daily = body, results = rehydrated, streak = body.streak)
        }
    }

    /** Answer one daily question. An already locked result is returned as is; otherwise
     *  updates [DailyState.results], the streak and the home daily summary. */
    suspend fun submitAnswer(questionId: String, selected: List<String>, timeSec: Int): LearnAnswerResult? {
        // A locked answer is final; it is returned with no network call, so the first result wins.
        _daily.value.results[questionId]?.let { return it }
        // Only one submission may be in flight across all questions; a second one gets null at
        // once instead of waiting.
        if (_daily.value.sending != null) return null
        _daily.update { it.copy(sending = questionId) }
        // A timeout after 15 s and a thrown exception both become null, just like a non-success
        // result.
        val result = withTimeoutOrNull(15_000) { runCatching { repository.submitAnswer(questionId, selected, "", timeSec) }.getOrNull() }
            .let { (it as? ApiResult.Success)?.value }
        if (result == null) {
            // Clear sending on every failure path, or later submissions would be refused.
            _daily.update { it.copy(sending = null) }
            return null
        }
        _daily.update {
            it.copy(
                results = it.results + (questionId to result),
                sending = null,
                streak = result.streak ?: it.streak,
            )
        }
        // If the home was never loaded, it stays untouched.
        _home.update { h ->
            val home = h.home ?: return@update h
            h.copy(home = home.copy(
                streak = result.streak ?: home.streak,
                daily = home.daily.copy(
                    total = result.total,
                    answered = result.answered,
                    right = result.rightCount,
                    done = result.done,
                ),
            ))
        }
        return result
    }

    /** Fetch the chapters for the given ids. null on failure. */
    suspend fun fetchChapters(ids: List<String>): LearnChapters? =
        (repository.getChapters(ids) as? ApiResult.Success)?.value

    fun makeTest(body: LearnMakeBody) {
        if (_make.value.making) return
        // Marked before the launch, so a second call made before the coroutine runs is dropped.
        _make.value = MakeState(making = true)
        scope.launch {
            when (val r = repository.makeTest(body)) {
                is ApiResult.Success -> {
                    val made = r.value
                    // A success that carries no value is treated as an error.
                    _make.value = if (made != null) MakeState(made = made) else MakeState(error = "Could not make the test")
                    // Reflect the made test on the home state.
                    if (made != null) {
                        _home.update { h -> h.home?.let { h.copy(home = it.copy(pending = made.test)) } ?: h }
                    }
                }
                is ApiResult.Failure -> _make.value = MakeState(error = r.message ?: "Could not make the test")
                else -> _make.value = MakeState(error = "Could not make the test")
            }
        }
    }

    /** Clear the make state and the pending test, and force the next refresh to re-fetch. */
    fun invalidateHome() {
        _make.value = MakeState()
        _home.update { h -> h.home?.let { h.copy(home = it.copy(pending = null)) } ?: h }
        // Zero makes the next non-forced refresh pass the 5 s throttle.
        lastRefreshAt = 0
    }

    /** Clear the make error. */
    fun resetMakeState() {
        _make.update { it.copy(error = null) }
    }

    /** Fetch today's test and store it in the home state. null on failure. */
    suspend fun fetchTodayTest(): LearnTest? {
        // A null test also returns null and leaves the home unchanged.
        val t = (repository.getTodayTest() as? ApiResult.Success)?.value?.test ?: return null
        _home.update { h -> h.home?.let { h.copy(home = it.copy(todayTest = t)) } ?: h }
        return t
    }

    /** Fetch the history, optionally the tests after the one with id [before]. null on failure. */
    suspend fun fetchHistory(before: String? = null): LearnHistory? =
        (repository.getHistory(before) as? ApiResult.Success)?.value

    /** Fetch the progress for the given id. null on failure. */
    suspend fun fetchProgress(courseId: String): LearnProgress? =
        (repository.getProgress(courseId) as? ApiResult.Success)?.value

    /** Make a test for one course and chapter with [count] questions. null on failure. */
    suspend fun makeTestFor(courseId: String, chapterId: String, count: Int = 10): LearnMade? {
        val body = LearnMakeBody(listOf(courseId), listOf(chapterId), count = count)
        return (repository.makeTest(body) as? ApiResult.Success)?.value
    }

    /** Start a fresh attempt of a made test by id. null on failure. */
    suspend fun startAttempt(id: String): LearnMade? =
        (repository.startAttempt(id) as? ApiResult.Success)?.value

    companion object {
        @OptIn(ExperimentalTime::class)
        fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
    }
}
